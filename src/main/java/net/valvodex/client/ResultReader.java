/*
 * Reads a service reply and can also raise the fault the server reported.
 */
package net.valvodex.client;

public interface ResultReader extends ValueReader {

    void checkFault();

}
