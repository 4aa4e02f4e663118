package daemon.ios.device;

public interface RIDDeviceAssignmentHandler {

    /**
     * @return the assignment id, to be passed to {@link #unAssign(int)}
     */
    int assign(RIDAbstractAssignment assignment);

    void unAssign(int assignmentId);
}
