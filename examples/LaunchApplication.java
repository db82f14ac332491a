import fenrolio.system.PinsetApplication;
import fenrolio.system.PinsetOperatorKernel;

/** Starts an application file (.class, .jar or a native program) with the library, opening the files given after it. */
public class LaunchApplication{
	/**
	 * args[0] names the application; any further arguments are files passed to it.
	 */
	public static void main(String[] args)throws java.net.MalformedURLException{
		if(args.length==0){System.out.println("usage: java -cp target/classes examples/LaunchApplication.java APPLICATION [FILE...]");return;}
		PinsetOperatorKernel kernel=new PinsetOperatorKernel();
		PinsetApplication application=new PinsetApplication();
		application.loadCore(args[0]);
		// One file uses the single-file overload, and several go as an array.
		if(args.length==1)application.generate(kernel);
		else if(args.length==2)application.generate(args[1],kernel);
		else application.generate(java.util.Arrays.copyOfRange(args,1,args.length),kernel);
	}
}
