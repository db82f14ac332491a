/*
 * Describes one launchable application: display data such as name, extensions, icons and category,
 * plus the core it runs. loadCore decides from the file extension whether the core is a Java class
 * or jar, loaded into coreClass through ClassFileEngine or JarFileEngine, or a native program, and
 * it records the core's absolute and relative paths. The generate overloads launch the core with
 * no file, one file or several files: Runtime.exec for a native core, reflective calls on
 * coreClass otherwise. loadCore must run before any generate, since nativeCore is set only there
 * and coreClass is filled there.
 */
package fenrolio.system;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class PinsetApplication{
    public String name="noname";
	public String[] extention={"noextention"};
	public java.awt.Image image;
	public java.awt.Image image_file;
	public String info="";
	/**
	 * Arguments for generate(PinsetOperatorKernel); the default passes one empty string, not an
	 * empty array.
	 */
	public String[] args={""};
	public Class coreClass;//読み込んだcoreクラス
	public Object coreObject;
	public ExecutableObject importedCore;//読み込んだcoreコンポーネント
	public javax.swing.JFrame coreFrame;
	public String[] defaultArgs;
	public boolean designed=false;
	public String corePath_absolute="UNKNOWN";
	public String corePath_relative="UNKNOWN";
	public String fileImagePath_absolute="UNKNOWN";
	public String fileImagePath_relative="UNKNOWN";
	public String applicationImagePath_absolute="UNKNOWN";
	public String applicationImagePath_relative="UNKNOWN";
	public boolean desktop=true;
	public String category="Other";
	public String command="nullCommand";
	/**
	 * Set only by loadCore; it starts false, so generate takes the reflective path until loadCore
	 * marks the core as native.
	 */
	private boolean nativeCore=false;
	private fenrolio.system.PinsetApplicationPropertyWindow propertyWindow;
	public String identificationCode="";
	public void load(){
	}
	public boolean isBusy(){
		return false;
	}
	/**
	 * Returns the URL of the canonical directory that contains dirPath, not of dirPath itself:
	 * "/apps/x/core.jar" gives file:/apps/x/. A path that does not exist gives null; if
	 * canonicalizing the parent fails, its plain path is used.
	 */
	public URL getBaseURL(String dirPath){
		File tmpFile=new File(dirPath);
		if(tmpFile.exists()){
			String corePath=tmpFile.getPath();
			try{
				corePath=tmpFile.getCanonicalPath();
				tmpFile=new File(corePath);
			}catch(IOException ee){}
			File coreDir=new File(tmpFile.getParent());
			try{
				corePath=coreDir.getCanonicalPath();
			}catch(IOException ee){corePath=coreDir.getPath();}
			coreDir=new File(corePath);
			try{
				URL u=coreDir.toURI().toURL();
				return u;
			}catch(MalformedURLException ee){}
		}
		return null;
	}
	public void loadCore(String path)throws java.net.MalformedURLException{//クラスファイル・ファイル形式を判定し、適切なローダーで読み込む。
		File tmpFile=new File(path);
		String coreFilePath=tmpFile.getName();
		// The extension is the text after the last dot of the file name: "core.jar" gives "jar",
		// and a name without a dot yields the whole name.
		String[] pathArray=coreFilePath.split("\\.");
		String application_extention=pathArray[pathArray.length-1];
		// Only all-lowercase or all-uppercase class/jar count as Java cores; "Core.Jar", or a name
		// with no extension, is treated as a native program.
		if(application_extention.equals("class")||application_extention.equals("CLASS")||application_extention.equals("jar")||application_extention.equals("JAR"))nativeCore=false;
		else nativeCore=true;
		File tmpF=new File(path);
		String corePath_=path;
		try{			
			corePath_=tmpF.getCanonicalPath();			
		}catch(IOException eee){}
		// Both paths are recorded even when the file is missing, since the native launches in
		// generate read them.
		corePath_absolute=corePath_;
		corePath_relative=path;
		if(tmpFile.exists()){
			// The canonical path is tried first and the path as given second; a missing file
			// leaves coreClass as it was.
			if(!nativeCore){
			if(coreFilePath.endsWith(".class")||coreFilePath.endsWith(".CLASS")){
				// The engines are built without a kernel because only their loadClass is used
				// here.
				ClassFileEngine cle=new ClassFileEngine();
				coreClass=cle.loadClass(corePath_absolute);
				if(coreClass==null){
					coreClass=cle.loadClass(corePath_relative);
				}
			}else if(coreFilePath.endsWith(".jar")||coreFilePath.endsWith(".JAR")){
				JarFileEngine jfe=new JarFileEngine();
				coreClass=jfe.loadClass(corePath_absolute);
				if(coreClass==null){
					coreClass=jfe.loadClass(corePath_relative);
				}
			}
		}
		}
	}
	public void loadFileImage(String fileImageFilePath){
		image_file=java.awt.Toolkit.getDefaultToolkit().getImage(fileImageFilePath);
		String fileImagePath_absolute_="UNKNOWN";
		File tmpFile=new File(fileImageFilePath);
		try{
			fileImagePath_absolute_=tmpFile.getCanonicalPath();
		}catch(IOException ee){}
		fileImagePath_absolute=fileImagePath_absolute_;
		fileImagePath_relative=fileImageFilePath;
	}
	public void loadApplicationImage(String applicationImagePath){
		image=java.awt.Toolkit.getDefaultToolkit().getImage(applicationImagePath);
		String applicationImagePath_absolute_="UNKNOWN";
		File tmpFile=new File(applicationImagePath);
		try{
			applicationImagePath_absolute_=tmpFile.getCanonicalPath();
		}catch(IOException ee){}
		applicationImagePath_absolute=applicationImagePath_absolute_;
		applicationImagePath_relative=applicationImagePath;
	}
	/**
	 * The Java path calls OPERATINGCALL_MAIN with the args field and tries main only when
	 * OPERATINGCALL_MAIN is missing; an exception thrown inside OPERATINGCALL_MAIN shows a dialog
	 * and does not fall back. The native path, unlike the file-taking overloads, has no retry with
	 * corePath_relative.
	 */
	public void generate(PinsetOperatorKernel pk){//アプリ起動			
			if(nativeCore){
				try{
					// The native core is launched without arguments.
					Runtime.getRuntime().exec(new String[]{corePath_absolute});
				}catch(java.io.IOException e){javax.swing.JOptionPane.showMessageDialog(null,"起動エラー/IOException > "+e.getMessage(),"!",javax.swing.JOptionPane.INFORMATION_MESSAGE);}
			}else{
				try{
				try{
				try{
					try{
						// Invoked on null, so the entry point must be static; args is wrapped so
						// the whole array is one parameter.
						Method mm=coreClass.getMethod("OPERATINGCALL_MAIN",new Class[]{String[].class});
						// Exit permission is held only while the invoked method runs.
						pk.pinsetOperatorSecurityManager.setExitPermission(true);
						try{
							mm.invoke(null,new Object[]{args});
						}finally{
							pk.pinsetOperatorSecurityManager.setExitPermission(false);
						}
					}catch(IllegalArgumentException ee){
						javax.swing.JOptionPane.showMessageDialog(null,"引数エラー/IllegalArgumentException > OPERATINGCALL_MAIN(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
					}
				}catch(java.lang.reflect.InvocationTargetException e){
					
					javax.swing.JOptionPane.showMessageDialog(null,"メソッド内部エラー/InvocationTargetException > OPERATINGCALL_MAIN(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
				}
			}catch(NoSuchMethodException e){
				try{
				try{
					try{
						Method ma=coreClass.getMethod("main",new Class[]{String[].class});
						pk.pinsetOperatorSecurityManager.setExitPermission(true);
						try{
							ma.invoke(null,new Object[]{args});
						}finally{
							pk.pinsetOperatorSecurityManager.setExitPermission(false);
						}
					}catch(IllegalArgumentException ee){
						javax.swing.JOptionPane.showMessageDialog(null,"引数エラー/IllegalArgumentException > main(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
					}
				}catch(java.lang.reflect.InvocationTargetException ee){
					
					javax.swing.JOptionPane.showMessageDialog(null,"メソッド内部エラー/InvocationTargetException > main(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
				}
				}catch(NoSuchMethodException ee){
					javax.swing.JOptionPane.showMessageDialog(null,"メソッドコールエラー/NoSuchMethodException > main(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}catch(IllegalAccessException e){javax.swing.JOptionPane.showMessageDialog(null,"アクセスエラー/IllegalAccessException > "+coreClass.getName(),"!",javax.swing.JOptionPane.INFORMATION_MESSAGE);}					
	}
	}
	
	/**
	 * Opens one file: a native core gets the canonical file path as its single argument and is
	 * retried with corePath_relative if starting the absolute path fails; a Java core gets the
	 * canonical path as the only element of its String[].
	 */
	public void generate(File f,PinsetOperatorKernel pk){//アプリ起動			
			if(nativeCore){
				String filePath=f.getPath();
				try{
					
					filePath=f.getCanonicalPath();
				}catch(IOException eee){}
				String[] cmd={corePath_absolute,filePath};
				try{
					Runtime.getRuntime().exec(cmd);
				}catch(java.io.IOException ee){
					try{
						cmd[0]=corePath_relative;
						Runtime.getRuntime().exec(cmd);
					}catch(java.io.IOException eee){javax.swing.JOptionPane.showMessageDialog(null,"起動エラー/IOException > "+eee.getMessage(),"!",javax.swing.JOptionPane.INFORMATION_MESSAGE);}
				}
			}else{
				try{
				try{
				try{
					try{
						Method mm=coreClass.getMethod("OPERATINGCALL_MAIN",new Class[]{String[].class});
						try{
							String[] _args=new String[1];
							// The path is resolved before exit permission is raised, so an
							// IOException here shows a dialog without invoking the method or
							// touching the permission.
							_args[0]=f.getCanonicalPath();
							pk.pinsetOperatorSecurityManager.setExitPermission(true);
							try{
								mm.invoke(null,new Object[]{_args});
							}finally{
								pk.pinsetOperatorSecurityManager.setExitPermission(false);
							}

						}catch(IOException eee){							
							javax.swing.JOptionPane.showMessageDialog(null,"ファイルパスエラー/IOException > "+f.getPath(),"!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
						}
					}catch(IllegalArgumentException ee){
						javax.swing.JOptionPane.showMessageDialog(null,"引数エラー/IllegalArgumentException > OPERATINGCALL_MAIN(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
					}
				}catch(java.lang.reflect.InvocationTargetException e){
					
					javax.swing.JOptionPane.showMessageDialog(null,"メソッド内部エラー/InvocationTargetException > OPERATINGCALL_MAIN(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
				}
			}catch(NoSuchMethodException e){
				try{
				try{
					try{
						Method ma=coreClass.getMethod("main",new Class[]{String[].class});
					try{
							String[] _args=new String[1];
							_args[0]=f.getCanonicalPath();
							pk.pinsetOperatorSecurityManager.setExitPermission(true);
							try{
								ma.invoke(null,new Object[]{_args});
							}finally{
								pk.pinsetOperatorSecurityManager.setExitPermission(false);
							}
						}catch(IOException eee){						
							javax.swing.JOptionPane.showMessageDialog(null,"ファイルパスエラー/IOException > "+f.getPath(),"!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
						}
					}catch(IllegalArgumentException ee){
						javax.swing.JOptionPane.showMessageDialog(null,"引数エラー/IllegalArgumentException > main(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
					}
				}catch(java.lang.reflect.InvocationTargetException ee){
					
					javax.swing.JOptionPane.showMessageDialog(null,"メソッド内部エラー/InvocationTargetException > main(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
				}
				}catch(NoSuchMethodException ee){
					javax.swing.JOptionPane.showMessageDialog(null,"メソッドコールエラー/NoSuchMethodException > main(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}catch(IllegalAccessException e){javax.swing.JOptionPane.showMessageDialog(null,"アクセスエラー/IllegalAccessException > "+coreClass.getName(),"!",javax.swing.JOptionPane.INFORMATION_MESSAGE);}					
	}
	}
	/**
	 * Opens several files in one launch: the native command holds the program, then each file,
	 * e.g. two files give {corePath_absolute, canon(f[0]), canon(f[1])}, and an empty array runs
	 * the program alone; a failed start is retried with corePath_relative.
	 */
	public void generate(File[] f,PinsetOperatorKernel pk){//アプリ起動			
			if(nativeCore){
				String[] cmd=new String[f.length+1];
				String filePath="filePath";
				cmd[0]=corePath_absolute;
				// Slot i of cmd holds file i-1, since slot 0 is the program.
				for(int i=1;i<f.length+1;i++){
					filePath=f[i-1].getPath();				
					try{filePath=f[i-1].getCanonicalPath();}catch(IOException eee){}
					cmd[i]=filePath;
				}
				
				try{
					Runtime.getRuntime().exec(cmd);
				}catch(java.io.IOException e){
					try{
						cmd[0]=corePath_relative;
						Runtime.getRuntime().exec(cmd);
					}catch(java.io.IOException ee){javax.swing.JOptionPane.showMessageDialog(null,"起動エラー/IOException > "+ee.getMessage(),"!",javax.swing.JOptionPane.INFORMATION_MESSAGE);}
				}
			}else{
				try{
				try{
					//コンストラクタ::PinsetApplicationから起動
					java.lang.reflect.Constructor constructor=coreClass.getDeclaredConstructor();
					// A constructor that throws is reported by the outer multi-catch as a call
					// error, not by the InvocationTargetException handler meant for main.
					coreObject=constructor.newInstance();
					try{
						try{
							// This path never tries OPERATINGCALL_MAIN.
							Method mm=coreClass.getMethod("main",new Class[]{String[].class});
							try{
								// Every path is canonicalized before exit permission is raised;
								// one failure shows a dialog listing all the files, and main is
								// not called.
								String[] _args=new String[f.length];
								for(int i=0;i<f.length;i++){_args[i]=f[i].getCanonicalPath();}
								pk.pinsetOperatorSecurityManager.setExitPermission(true);
								try{
									mm.invoke(null,new Object[]{_args});
								}finally{
									pk.pinsetOperatorSecurityManager.setExitPermission(false);
								}
							}catch(IOException eee){javax.swing.JOptionPane.showMessageDialog(null,"ファイルパスエラー/IOException > "+java.util.Arrays.toString(f),"!",javax.swing.JOptionPane.INFORMATION_MESSAGE);}
						}catch(IllegalArgumentException ee){javax.swing.JOptionPane.showMessageDialog(null,"引数エラー/IllegalArgumentException > main(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);}
					}catch(java.lang.reflect.InvocationTargetException e){javax.swing.JOptionPane.showMessageDialog(null,"メソッド内部エラー/InvocationTargetException > main(String[])","!",javax.swing.JOptionPane.INFORMATION_MESSAGE);}
				}catch(java.lang.NoSuchMethodException | java.lang.reflect.InvocationTargetException | java.lang.InstantiationException e){javax.swing.JOptionPane.showMessageDialog(null,"メソッドコールエラー/"+e.getClass().getSimpleName()+" > "+coreClass.getName(),"!",javax.swing.JOptionPane.INFORMATION_MESSAGE);}					
			}catch(IllegalAccessException e){javax.swing.JOptionPane.showMessageDialog(null,"アクセスエラー/IllegalAccessException > "+coreClass.getName(),"!",javax.swing.JOptionPane.INFORMATION_MESSAGE);}
		}
	}
	public void generate(String filepath,PinsetOperatorKernel pk){
		generate(new File(filepath),pk);
	}
	/**
	 * Wraps each path in a File, keeping the order, and delegates to the array overload.
	 */
	public void generate(String[] filepaths,PinsetOperatorKernel pk){
		File[] fi=new File[filepaths.length];
		for(int i=0;i<filepaths.length;i++){
			fi[i]=new File(filepaths[i]);
		}
		generate(fi,pk);
	}
	/**
	 * Shows a modal load dialog and returns the chosen directory joined with the file name, or
	 * null when the dialog is cancelled. A null owner is tried first; if it is rejected with
	 * IllegalArgumentException, a temporary frame owns the dialog and is disposed right after the
	 * dialog is built.
	 */
	public File getFileFromDialog(){		
			java.awt.Frame dumFrame=new java.awt.Frame();//ダミーフレーム
			java.awt.FileDialog mfd=null;
			try{
				mfd=new java.awt.FileDialog((java.awt.Frame)null);//ダミーフレーム	
			}catch(java.lang.IllegalArgumentException ee){
				dumFrame=new java.awt.Frame();//ダミーフレーム
				mfd=new java.awt.FileDialog(dumFrame);//ダミーフレーム	
				dumFrame.dispose();
				dumFrame=null;
			}
			mfd.setMode(java.awt.FileDialog.LOAD);//LOADモードで。
			mfd.setTitle("ファイルを選択してください。 Choose the file to open.");
			mfd.setVisible(true);
			String fDirectory=mfd.getDirectory();//選択されたディレクトリ
			String inputfileName=mfd.getFile();//選択されたファイルの名前
			if(!(fDirectory==null||fDirectory.length()==0||inputfileName==null||inputfileName.length()==0||new File(fDirectory+inputfileName)==null)){				
				return new File(fDirectory+inputfileName);
			}else return null;
	}
}
