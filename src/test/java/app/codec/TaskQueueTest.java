/*
 * Checks the task queue's composite tasks: a child run before its composite, whose runChild is
 * left empty here, still decides the composite's outcome.
 */
package app.codec;

import static org.junit.Assert.assertEquals;

import app.codec.TaskManager.CompositeTask;
import app.codec.TaskManager.Task;
import app.codec.TaskManager.TaskState;

import org.junit.Test;

import testing.AppTest;

/** The task queue that every server call runs through. */
public class TaskQueueTest extends AppTest {

    @Test
    public void childRunBeforeItsCompositeStartsWithItAndAThrowFailsIt() {
        Outcome end = new Outcome();
        CompositeTask composite = new CompositeTask(end) {
            @Override
            protected void runChild(Task task) { }
        };
        // The child runs first and throws. The test expects the composite to end Failed and to
        // carry that exception's message.
        new Task(composite, null) {
            @Override
            protected void runInBackground() {
                throw new IllegalStateException("broken");
            }
        }.run();
        composite.run();
        assertEquals(TaskState.Failed, end.await());
        assertEquals("broken", end.error.getMessage());
    }
}
