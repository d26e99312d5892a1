package ch.tormelia.appserver.util;

/**
 * a job that runs on a thread of its own
 */
public interface Worker {

    /**
     * runs the job
     *
     * @param data the object to work on
     */
    public void run(Object data);
}
