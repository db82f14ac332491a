/*
 * Loads the Main-Class named in a jar's manifest through a loader rooted at that jar, and runs its
 * static entry point. loadClass stores the result in coreClass for execute, which also needs
 * kernel; requestArgs and execute behave as in ClassFileEngine.
 */
package fenrolio.system;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.jar.JarFile;

public class JarFileEngine{
	public fenrolio.system.PinsetOperatorKernel kernel;
	public Class coreClass;
	public JarFileEngine(){}
	public JarFileEngine(PinsetOperatorKernel pk){kernel=pk;}
	public void setKernel(PinsetOperatorKernel od){kernel=od;}
	public String[] requestArgs(){
		String input=javax.swing.JOptionPane.showInputDialog(null,"引数/arguments:","");
		String[] args;
		// A cancelled dialog returns null and is treated like empty input.
		if(input==null||input.equals("")||input.equals(" "))
			args=new String[0];
		else args=input.split(" ");
		return args;
	}
	/**
	 * OPERATINGCALL_MAIN(String[]) wins over main(String[]); an exception thrown inside the chosen
	 * method only shows a dialog and does not fall back to the other one.
	 */
	public void execute(String[] args){
		try{		
				Method mainMeth=null;
				try{
					mainMeth=coreClass.getMethod("OPERATINGCALL_MAIN",new Class[]{String[].class});					
				}catch(NoSuchMethodException e){
					try{
						mainMeth=coreClass.getMethod("main",new Class[]{String[].class});						
					}catch(NoSuchMethodException ee){
						javax.swing.JOptionPane.showMessageDialog(null,"メソッドコールエラー/NoSuchMethodException > main(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
					}
				}
				// mainMeth stays null when neither method exists; the dialog has already been
				// shown and nothing runs.
				if(mainMeth!=null){	
					try{
						try{
							kernel.pinsetOperatorSecurityManager.setExitPermission(true);
							try{
								mainMeth.invoke(null,new Object[]{args});
							}finally{
								kernel.pinsetOperatorSecurityManager.setExitPermission(false);
							}
						}catch(InvocationTargetException e){
							javax.swing.JOptionPane.showMessageDialog(null,"メソッド内部エラー/InvocationTargetException > OPERATINGCALL_MAIN(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
						}
					}catch(IllegalArgumentException e){
						javax.swing.JOptionPane.showMessageDialog(null,"引数エラー/IllegalArgumentException > OPERATINGCALL_MAIN(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}catch(IllegalAccessException e){javax.swing.JOptionPane.showMessageDialog(null,"アクセスエラー/IllegalAccessException > "+coreClass.getName(),"!",javax.swing.JOptionPane.INFORMATION_MESSAGE);}					
	}
	/**
	 * Returns null when the file is missing, when it cannot be opened as a jar, when it names no
	 * Main-Class, or when the Main-Class cannot be loaded.
	 */
	public Class loadClass(String filepath)throws java.net.MalformedURLException{
	// MalformedURLException from toURL and failures opening the jar are both IOExceptions, so this
	// try turns them into a null result as well.
	try{
		// Cleared first so that a missing file returns null.
		coreClass=null;
		File tmpFile=new File(filepath);
		if(tmpFile.exists()){
			try{
				String corePath=tmpFile.getCanonicalPath();
				tmpFile=new File(corePath);
			}catch(IOException ee){}
			// The loader's only URL is the canonical jar file, so Main-Class is looked up inside
			// that jar.
			URL u=tmpFile.toURI().toURL();
			PinsetOperatorDirectClassLoader pocl=new PinsetOperatorDirectClassLoader(new URL[]{u});
				// The JarFile is opened only to read the manifest.
				JarFile jf=new JarFile(tmpFile);
				java.util.jar.Manifest manifest=jf.getManifest();
				jf.close();
				// A jar without a manifest or without a Main-Class attribute gives null.
				if(manifest==null)return null;
				String mainClassName=manifest.getMainAttributes().getValue("Main-Class");
				if(mainClassName==null)return null;
				try{
					coreClass=pocl.loadClass(mainClassName);					
				}catch(ClassNotFoundException e){
					return null;
				}
			
		}
	return coreClass;
	}catch(IOException e){}
	return null;
	}
}
