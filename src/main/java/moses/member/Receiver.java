package moses.member;

/**
 *  Thread that receives and evaluates messages 
 */

public class Receiver extends Thread {

    /*=======================================*/
    /*        I N S T A N C E   D A T A      */
    /*=======================================*/

    private Agent agent;   // The agent that contains this receiver
    private Member member; // The account to be received on

    /**
     * 10 equals Thread.MAX_PRIORITY.
     */
    private final static int priority = 10; // Default receiver priority

    /*=======================================*/
    /*            I N I T I A L I Z E        */
    /*=======================================*/

    /**
     * Receiver contructor
     *
     * @param a an Agent
     * @param m a member
     */

    public Receiver(Agent a, Member m) {
        agent = a;
        member = m;
        setPriority(priority);
    }

    /*===================================================*/
    /*             P U B L I C  M E T H O D S            */
    /*===================================================*/

    /**
     * run method
     */

    public void run() {
        while(true) {

            // get the next message; null once the member is disconnected and nothing is left

            Answer a = member.generic_receive_lg();
            if (a == null) break;

            // process it by payload type (0 = String, 1 = byte[], 2 = Object); a message whose
            // processing fails is reported and the next one is taken
            try {
                switch (a.p_type) {
                    case 0:
                        agent.processReply(member, a.s_payload);
                        // Gives other threads a turn after each processed message.
                        yield();
                        break;
                    case 1:
                        agent.processReply(member, a.b_payload);
                        yield();
                        break;
                    case 2:
                        agent.processReply(member, a.o_payload);
                        yield();
                        break;
                    default:
                }
            } catch(Exception e) { System.out.println("Error in Receiver: " + e);}
        }
    }
}
