/*
 * Describes one service operation: the path joined to the base address, the name of the reply's
 * root object, and hooks that write parameters and read the result.
 */
package net.valvodex.client;

public abstract class ServiceCall {

    public final String path;
    public final String rootElement;

    public ServiceCall(String path, String rootElement) {
        this.path = path;
        this.rootElement = rootElement;
    }

    public abstract void writeParams(ParamWriter writer);

    public abstract void readResult(ResultReader reader);

}
