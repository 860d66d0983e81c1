package moses.member;

/**
 * Callbacks of an application that works through a Member. A Receiver hands each arriving
 * message to the processReply that fits its payload type.
 */
public interface Agent {

    /**
     * Called for a message the application sent to short_receiver.
     */
    void processRequest(Member member, String req, String short_receiver);

    /**
     * Called for an arriving String payload.
     */
    void processReply(Member member, String reply);

    /**
     * Called for an arriving byte[] payload.
     */
    void processReply(Member member, byte[] reply);

    /**
     * Called for an arriving Object payload.
     */
    void processReply(Member member, Object reply);
}
