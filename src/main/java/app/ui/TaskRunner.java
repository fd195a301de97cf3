/*
 * Keeps a static table of tasks keyed by Integer id. completeTask prints a message and removes the
 * matching entry, or only prints when the id is unknown.
 */
package app.ui;

import java.util.Hashtable;

public final class TaskRunner {
    private static Hashtable tasks = new Hashtable();

    public static void completeTask(int id) {
        Integer taskId = new Integer(id);
        Placeholder action = (Placeholder) tasks.get(taskId);
        if (action == null) {
            System.out.println("the task is null!!! ==>" + id);
            return;
        }
        long now = System.currentTimeMillis();
        System.out.println("action with id=" + id + " took " + now + " ms.");
        tasks.remove(taskId);
    }
}
