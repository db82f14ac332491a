/*
 * Creating a kernel installs its own security manager for the whole JVM, replacing any manager set
 * before.
 */
package fenrolio.system;

public class PinsetOperatorKernel{
	public PinsetOperatorSecurityManager pinsetOperatorSecurityManager=new PinsetOperatorSecurityManager();
	public PinsetOperatorKernel(){
		System.setSecurityManager(pinsetOperatorSecurityManager);
	}
}
