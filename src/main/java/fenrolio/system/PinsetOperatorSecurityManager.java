/*
 * Security manager that allows every action except System.exit, which it refuses until
 * setExitPermission(true) turns exit on.
 */
package fenrolio.system;

import java.security.Permission;

public class PinsetOperatorSecurityManager extends SecurityManager{
	private volatile boolean exitPermission=false;//System.exitの許可
	public void setExitPermission(boolean permission){exitPermission=permission;}
	public void checkExit(int status){
		if(!exitPermission)throw new SecurityException("終了は許可されていません/System.exit is not permitted > "+status);
	}
	/**
	 * These empty checks grant every permission, so exit is the only thing this manager restricts.
	 */
	public void checkPermission(Permission perm){}
	public void checkPermission(Permission perm,Object context){}
}
