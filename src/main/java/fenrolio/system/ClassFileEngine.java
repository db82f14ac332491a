/*
 * Loads a class from a .class file path and runs its static entry point. loadClass first asks a
 * loader rooted at the file's directory for the file name. If that fails, tryToLoadCore and
 * roopTryToLoadCore call each other to walk up through parent directories, adding each directory
 * name as a package segment, until a load succeeds or the root is passed. The result is kept in
 * coreClass, which execute then reads, so loadClass must come first. execute also needs kernel,
 * set through the constructor or setKernel.
 */
package fenrolio.system;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

public class ClassFileEngine{
	public fenrolio.system.PinsetOperatorKernel kernel;
	public Class coreClass;
	public ClassFileEngine(){}
	public ClassFileEngine(PinsetOperatorKernel pk){kernel=pk;}
	public void setKernel(PinsetOperatorKernel od){kernel=od;}
	/**
	 * Null (dialog cancelled), empty input or a single space gives no arguments; other input is
	 * split on each space, so "a  b" yields "a", "", "b".
	 */
	public String[] requestArgs(){
		String input=javax.swing.JOptionPane.showInputDialog(null,"引数/arguments:","");
		String[] args;
		if(input==null||input.equals("")||input.equals(" "))
			args=new String[0];
		else args=input.split(" ");
		return args;
	}
	/**
	 * Prefers OPERATINGCALL_MAIN(String[]) and falls back to main(String[]) only when the first is
	 * absent; the receiver is null, so the method must be static, and args is wrapped in an
	 * Object[] so the array arrives as one parameter.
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
				if(mainMeth!=null){	
					try{
						try{
							// Exit permission is opened only for the duration of the invoked
							// method and closed afterwards, whether it returns or throws.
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
	public Class loadClass(String filepath)throws java.net.MalformedURLException{
		// Cleared so that a failed search returns null rather than a class from an earlier call on
		// this engine.
		coreClass=null;
		File tmpFile=new File(filepath);
		File coreDir=new File(tmpFile.getAbsoluteFile().getParent());
		String coreName=tmpFile.getName();
		if(tmpFile.exists()){//"/xxx/yyy/zzz/nama_core".class
			try{
				String corePath=tmpFile.getCanonicalPath();
				File tmpF=new File(corePath);
				coreDir=new File(tmpF.getParent());
			}catch(IOException ee){}
			URL u=coreDir.toURI().toURL();
			PinsetOperatorDirectClassLoader pocl=new PinsetOperatorDirectClassLoader(new URL[]{u});
			try{
				// The file name with its extension, such as Foo.class, is tried first; a
				// ClassNotFoundException leads to the name without .class, and a
				// NoClassDefFoundError or a second miss hands the search to tryToLoadCore.
				coreClass=pocl.loadClass(coreName);
			}catch(ClassNotFoundException e){//"/xxx/yyy/package/zzz/nama_core".class
				// replaceAll drops every ".class" in the name, not only the suffix.
				String coreName_=coreName.replaceAll("\\.class","");
				try{
					try{
						coreClass=pocl.loadClass(coreName_);
					}catch(NoClassDefFoundError ee){//"/xxx/yyy/package/zzz/nama_core".class
						tryToLoadCore(coreDir,coreName_);
					}
				}catch(ClassNotFoundException ee){//"/xxx/yyy/package/zzz/nama_core".class
					tryToLoadCore(coreDir,coreName_);
				}
				
			}
		}else{//"nama_core".class
			tryToLoadCore(coreDir,coreName);
		}
	return coreClass;
	}
	/**
	 * Each attempt builds a fresh loader on the canonical directory, tries the name as given and
	 * then without ".class", and on failure moves the search one directory up.
	 */
	public void tryToLoadCore(File coreDir,String corePath)throws java.net.MalformedURLException{//*フォルダの最後までさかのぼってクラスファイルを起動オブジェクトとして読み込む。package用のディレクトリ構造もサポート。
		File targDir=coreDir;
		try{			
			targDir=coreDir.getCanonicalFile();
		}catch(IOException eee){}
		URL u=targDir.toURI().toURL();
		PinsetOperatorDirectClassLoader pocl=new PinsetOperatorDirectClassLoader(new URL[]{u});
		try{
			coreClass=pocl.loadClass(corePath);
		}catch(NoClassDefFoundError ee){//"/xxx/yyy/zzz/nama_core".class
			roopTryToLoadCore(targDir,corePath);
		}catch(ClassNotFoundException e){
			String coreName_=corePath.replaceAll("\\.class","");
			try{
				coreClass=pocl.loadClass(coreName_);
			}catch(NoClassDefFoundError ee){//package名を含むパス
				roopTryToLoadCore(targDir,coreName_);
			}catch(ClassNotFoundException ee){
				roopTryToLoadCore(targDir,coreName_);
			}
		}
	}
	/**
	 * Prepends the current directory's name and retries one level up: for /a/b/pkg with Foo the
	 * next try is pkg.Foo under /a/b, then b.pkg.Foo under /a. Past the root getParent returns
	 * null and new File(null) throws NullPointerException, which ends the recursion with coreClass
	 * left unset.
	 */
	public void roopTryToLoadCore(File currentDir,String corePath)throws java.net.MalformedURLException{
		String dirKey=currentDir.getName();
		try{
			File parentPath_=new File(currentDir.getParent());
			String absoluteParentPath="";
			try{
				absoluteParentPath=parentPath_.getCanonicalPath();
				parentPath_=new File(absoluteParentPath);				
			}catch(IOException eee){}
			tryToLoadCore(parentPath_,dirKey+"."+corePath);
		}catch(NullPointerException e){//フォルダの最後まで検索済み
		}
	}
}
