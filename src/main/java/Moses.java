/*
 * Prints a startup hint, then builds a Controller from the command-line arguments and runs it.
 */
import moses.controller.Controller;

class Moses {

	public static void main(String[] args) {
		System.out.println("Controller starts (use -help option for help)");
		new Controller(args).run();
	}
}
