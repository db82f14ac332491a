/*
 * JUnit tests that drive PinsetApplication and its class and jar engines end to end. Each test
 * compiles a small application from source into a temporary or working folder, loads it, starts
 * it, and reads what it reported through a system property. The static kernel installs the
 * exit-refusing security manager once for the class, and the after-class hook removes it. Dialog
 * tests answer Swing and AWT dialogs from a background thread that polls the open windows, so they
 * need a display, and the native-program test polls for files its shell script writes.
 */
package fenrolio.system;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PinsetApplicationTest{
	@Rule public TemporaryFolder tmp=new TemporaryFolder();
	/**
	 * Static, so the security manager is installed when the class loads, before any test runs, and
	 * every test shares it.
	 */
	static PinsetOperatorKernel kernel=new PinsetOperatorKernel();
	/** What the test applications report: each appends to this property through r(String). */
	static final String RAN="pinset.test";
	/**
	 * Source of r, pasted into every compiled application: it appends s to the property, starting
	 * from an empty string, so two runs that each report run; read run;run;.
	 */
	static final String REPORT="static void r(String s){System.setProperty(\""+RAN+"\",System.getProperty(\""+RAN+"\",\"\")+s);}";
	/**
	 * Reports main plus its arguments in Arrays.toString form, e.g. arguments x and y give main[x,
	 * y] and none give main[].
	 */
	static final String MAIN="public static void main(String[] a){r(\"main\"+java.util.Arrays.toString(a));}";
	/** The working folder, where a bare file name is looked for. */
	static final File HERE=new File(System.getProperty("user.dir"));
	/**
	 * Cleared before each test so ran() shows only that test's runs, or null if nothing ran.
	 */
	@Before public void clear(){System.clearProperty(RAN);}
	/**
	 * Setting the manager to null works because checkPermission grants everything, including
	 * setSecurityManager.
	 */
	@AfterClass public static void giveExitBack(){System.setSecurityManager(null);}

	/** Compiles the application's source into dir, outside the test class path, and returns its class file. */
	File compile(File dir,String className,String body)throws Exception{
		// For a name without a dot, dot is -1, so substring(dot+1) is the whole name and no
		// package line is written; demo.inner.Pin gives package demo.inner and class Pin.
		int dot=className.lastIndexOf('.');
		String source=(dot<0?"":"package "+className.substring(0,dot)+";")+"public class "+className.substring(dot+1)+"{"+REPORT+body+"}";
		File src=new File(tmp.newFolder(),className.substring(dot+1)+".java");
		Files.writeString(src.toPath(),source);
		// The system compiler returns 0 on success; -d lays the class out in package folders under
		// dir, e.g. dir/demo/inner/Pin.class, which the return line rebuilds.
		assertEquals(0,javax.tools.ToolProvider.getSystemJavaCompiler().run(null,null,null,"-d",dir.getPath(),src.getPath()));
		return new File(dir,className.replace('.','/')+".class");
	}
	File jar(File dir,String className,String body)throws Exception{
		// Compiled into a scratch folder so that only the jar, not a loose class file, ends up in
		// dir.
		File classFile=compile(tmp.newFolder(),className,body);
		java.util.jar.Manifest m=new java.util.jar.Manifest();
		m.getMainAttributes().put(java.util.jar.Attributes.Name.MANIFEST_VERSION,"1.0");
		m.getMainAttributes().put(java.util.jar.Attributes.Name.MAIN_CLASS,className);
		File jar=new File(dir,className+".jar");
		try(java.util.jar.JarOutputStream out=new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar),m)){
			// The entry is named className plus .class at the jar root, so class names given to
			// jar must have no package.
			out.putNextEntry(new java.util.jar.JarEntry(className+".class"));
			out.write(Files.readAllBytes(classFile.toPath()));
		}
		return jar;
	}
	static String ran(){return System.getProperty(RAN);}
	/**
	 * The path is passed to loadCore as given, relative or absolute.
	 */
	static PinsetApplication load(File f)throws Exception{
		PinsetApplication app=new PinsetApplication();
		app.loadCore(f.getPath());
		return app;
	}

	@Test public void looseClassPrefersOperatingCallMainAndGetsArgs()throws Exception{
		// The class has both main and OPERATINGCALL_MAIN; the expected OCM[x, y] shows only the
		// latter runs and receives the args field set before generate.
		PinsetApplication app=load(compile(tmp.getRoot(),"Loose",MAIN+"public static void OPERATINGCALL_MAIN(String[] a){r(\"OCM\"+java.util.Arrays.toString(a));}"));
		app.args=new String[]{"x","y"};
		app.generate(kernel);
		assertEquals("OCM[x, y]",ran());
	}
	@Test public void classInsideItsPackageFoldersIsFoundByWalkingUp()throws Exception{
		// The class file sits in root/demo/inner, so loading it needs root as the class path,
		// found by walking up the package folders.
		load(compile(tmp.getRoot(),"demo.inner.Pin",MAIN)).generate(kernel);
		assertEquals("main[]",ran());
	}
	@Test public void jarStartsItsMainClassAndOneWithNoManifestGivesNull()throws Exception{
		load(jar(tmp.getRoot(),"Packed",MAIN)).generate(kernel);
		assertEquals("main[]",ran());
		File noManifest=new File(tmp.getRoot(),"plain.jar");
		// A jar with no manifest and so no Main-Class, for which loadClass must return null.
		new java.util.jar.JarOutputStream(new java.io.FileOutputStream(noManifest)).close();
		assertNull(new JarFileEngine(kernel).loadClass(noManifest.getPath()));
	}
	@Test public void oneFileIsPassedAsItsCanonicalPath()throws Exception{
		File f=tmp.newFile("doc.txt");
		// The path has ./ and x/.. parts and x need not exist; the application must receive the
		// canonical path, and getCanonicalPath also resolves symbolic links, so the expected value
		// uses it.
		load(compile(tmp.getRoot(),"Opener",MAIN)).generate(tmp.getRoot()+"/./x/../doc.txt",kernel);
		assertEquals("main["+f.getCanonicalPath()+"]",ran());
	}
	@Test public void severalFilesGoToMainAfterAnInstanceIsConstructed()throws Exception{
		// The constructor records new; ahead of main, so the report's order shows an instance is
		// made before main is called.
		PinsetApplication app=load(compile(tmp.getRoot(),"Multi","public Multi(){r(\"new;\");}"+MAIN));
		app.generate(new String[]{tmp.getRoot()+"/a",tmp.getRoot()+"/b/../c"},kernel);
		// Neither a nor c need exist; b/../c is resolved, giving root/a and root/c joined by a
		// comma and space.
		assertEquals("new;main["+tmp.getRoot().getCanonicalPath()+"/a, "+tmp.getRoot().getCanonicalPath()+"/c]",ran());
	}
	@Test public void nativeProgramStartsWithNoOneOrSeveralFiles()throws Exception{
		File script=tmp.newFile("prog.sh");
		File out=tmp.newFolder("out");
		// The script writes its arguments to n followed by the count and only then renames it to
		// the bare count, so waitFor never reads a half-written file; the three starts land in
		// files 0, 1 and 2.
		Files.writeString(script.toPath(),"#!/bin/sh\necho \"$@\" > "+out+"/n$#\nmv "+out+"/n$# "+out+"/$#\n");
		script.setExecutable(true);
		PinsetApplication app=load(script);
		app.generate(kernel);
		app.generate(new File(tmp.getRoot(),"x/../f"),kernel);
		// Absolute paths are passed unchanged, and echo joins them with a space into /g /h.
		app.generate(new File[]{new File("/g"),new File("/h")},kernel);
		String dir=tmp.getRoot().getCanonicalPath();
		// Each result is polled for, since the started processes may still be running.
		assertEquals("",waitFor(new File(out,"0")));
		assertEquals(dir+"/f",waitFor(new File(out,"1")));
		assertEquals("/g /h",waitFor(new File(out,"2")));
	}
	static String waitFor(File f)throws Exception{
		// Polls up to 200 times at 50 ms, about 10 seconds; if the file never appears, readString
		// throws and the test fails.
		for(int i=0;i<200&&!f.exists();i++)Thread.sleep(50);
		return Files.readString(f.toPath()).trim();
	}
	/** The application checks the exit inside its entry method; it throws when it gets a file. */
	@Test public void exitIsAllowedOnlyWhileTheEntryMethodRuns()throws Exception{
		// checkExit(0) inside main throws unless exit is permitted at that moment, so reaching r
		// shows permission was on during the call.
		PinsetApplication app=load(compile(tmp.getRoot(),"Quitter","public static void main(String[] a){System.getSecurityManager().checkExit(0);r(\"open;\");if(a.length>0)throw new IllegalStateException();}"));
		app.generate(new File[0],kernel);
		// Exit is refused again after main returns, so permission was withdrawn.
		assertExitRefused();
		// With a file, main throws, so an error dialog must appear; answering with null presses
		// its last button.
		Future<String> answered=answer(null);
		app.generate(new File[]{tmp.getRoot()},kernel);
		answered.get(10,TimeUnit.SECONDS);
		// Permission is withdrawn even when the entry method throws.
		assertExitRefused();
		// One open; per start, so main ran exactly once for each generate.
		assertEquals("open;open;",ran());
	}
	static void assertExitRefused(){
		// System.exit goes through checkExit; the SecurityException is the expected outcome and is
		// swallowed.
		try{System.exit(3);fail("System.exit was allowed");}catch(SecurityException expected){}
	}
	@Test public void bareFileNameLoadsFromTheWorkingFolder()throws Exception{
		// Compiled straight into the working folder so the bare name Bare.class resolves there;
		// finally removes it so no class file is left in that folder.
		File bare=compile(HERE,"Bare",MAIN);
		try{
			load(new File(bare.getName())).generate(kernel);
			assertEquals("main[]",ran());
		}finally{bare.delete();}
	}

	/** Answers the next dialog from another thread: types text and presses its first button, or with null presses its last (cancel); gives the dialog's message. */
	static Future<String> answer(String text){
		// A new single-thread executor per call, so polling runs while the test thread goes on to
		// open the dialog.
		return Executors.newSingleThreadExecutor().submit(()->{
			// Loops until a showing JDialog appears; with none it never ends, and the caller's get
			// with a 10-second timeout bounds the wait.
			for(;;){
				for(java.awt.Window w:java.awt.Window.getWindows()){
					if(w instanceof javax.swing.JDialog&&w.isShowing()){
						List<javax.swing.JButton> buttons=all(w,javax.swing.JButton.class,new ArrayList<>());
						// Text is set and the button clicked on the event thread, as Swing
						// requires; invokeAndWait returns once the click has been handled.
						javax.swing.SwingUtilities.invokeAndWait(()->{
							if(text!=null)all(w,javax.swing.JTextField.class,new ArrayList<>()).get(0).setText(text);
							// Null text picks the last button, such as Cancel in an OK and Cancel
							// pair; otherwise the first.
							buttons.get(text==null?buttons.size()-1:0).doClick();
						});
						// Gives the message of the first JOptionPane inside the dialog as a
						// string, which tests check by its prefix.
						return String.valueOf(all(w,javax.swing.JOptionPane.class,new ArrayList<>()).get(0).getMessage());
					}
				}
				Thread.sleep(50);
			}
		});
	}
	/**
	 * Depth-first walk: a match is added and, if it is a container, its children are searched too,
	 * so components inside nested panels are found in tree order.
	 */
	static <T> List<T> all(java.awt.Container c,Class<T> type,List<T> found){
		for(java.awt.Component k:c.getComponents()){
			if(type.isInstance(k))found.add(type.cast(k));
			if(k instanceof java.awt.Container)all((java.awt.Container)k,type,found);
		}
		return found;
	}
	@Test public void classFileEngineRunsWithTypedArguments()throws Exception{
		File bare=compile(HERE,"Typed",MAIN);
		try{
			ClassFileEngine engine=new ClassFileEngine(kernel);
			// A bare file name, resolved against the working folder.
			engine.loadClass(bare.getName());
			Future<String> answered=answer("a b");
			// requestArgs shows an input dialog; the typed a b must arrive as two arguments,
			// giving main[a, b].
			engine.execute(engine.requestArgs());
			answered.get(10,TimeUnit.SECONDS);
			assertEquals("main[a, b]",ran());
		}finally{bare.delete();}
	}
	@Test public void jarFileEngineRunsWithNoArgumentsWhenInputIsCancelled()throws Exception{
		File jar=jar(HERE,"Cancelled",MAIN);
		try{
			JarFileEngine engine=new JarFileEngine();
			// Built with the no-argument constructor, so the kernel is supplied through setKernel
			// before loading.
			engine.setKernel(kernel);
			engine.loadClass(jar.getName());
			// Cancelling the input must leave main with no arguments, so it reports main[].
			Future<String> answered=answer(null);
			engine.execute(engine.requestArgs());
			answered.get(10,TimeUnit.SECONDS);
			assertEquals("main[]",ran());
		}finally{jar.delete();}
	}
	@Test public void enginesShowTheErrorDialogForAMissingOrThrowingMethodRunOnce()throws Exception{
		ClassFileEngine engine=new ClassFileEngine(kernel);
		// An empty body, so the class has no entry method at all.
		engine.loadClass(compile(tmp.getRoot(),"NoEntry","").getPath());
		Future<String> answered=answer(null);
		engine.execute(new String[0]);
		// The message begins with the kind of failure followed by the exception's class name, here
		// NoSuchMethodException.
		assertTrue(answered.get(10,TimeUnit.SECONDS).startsWith("メソッドコールエラー/NoSuchMethodException"));
		String thrower="public static void main(String[] a){r(\"run;\");throw new IllegalStateException();}";
		// The same engine loads a second class and must now run that one.
		engine.loadClass(compile(tmp.getRoot(),"Thrower",thrower).getPath());
		answered=answer(null);
		engine.execute(new String[0]);
		// An exception thrown inside the application arrives wrapped in InvocationTargetException,
		// as reflection wraps it.
		assertTrue(answered.get(10,TimeUnit.SECONDS).startsWith("メソッド内部エラー/InvocationTargetException"));
		assertExitRefused();
		JarFileEngine jarEngine=new JarFileEngine(kernel);
		jarEngine.loadClass(jar(tmp.getRoot(),"JarThrower",thrower).getPath());
		answered=answer(null);
		jarEngine.execute(new String[0]);
		answered.get(10,TimeUnit.SECONDS);
		// Each throwing method ran exactly once, one run per engine; any retry would add a third
		// run;.
		assertEquals("run;run;",ran());
	}

	/** Once AWT's file dialog has the focus (in its list of files), fills it with the chosen file, if any, and presses the keys. */
	static Future<?> answerFileDialog(File chosen,int... keys){
		return Executors.newSingleThreadExecutor().submit(()->{
			java.awt.FileDialog d=null;
			// Waits until the dialog is showing and holds focus, since the robot's key presses go
			// to whichever window has focus.
			while(d==null||d.getFocusOwner()==null){
				for(java.awt.Window w:java.awt.Window.getWindows())if(w instanceof java.awt.FileDialog&&w.isShowing())d=(java.awt.FileDialog)w;
				Thread.sleep(50);
			}
			// The chosen file is preselected before any key is sent.
			if(chosen!=null){d.setDirectory(chosen.getParent());d.setFile(chosen.getName());}
			java.awt.Robot robot=new java.awt.Robot();
			// Each key is pressed and released, and waitForIdle lets its events be handled before
			// the next key.
			for(int k:keys){robot.keyPress(k);robot.keyRelease(k);robot.waitForIdle();}
			return null;
		});
	}
	@Test public void fileDialogGivesTheChosenFileOrNullOnCancel()throws Exception{
		File chosen=tmp.newFile("chosen.txt");
		PinsetApplication app=new PinsetApplication();
		// Tab then Enter must confirm the preselected file; a later Escape cancels, and the dialog
		// must give null.
		Future<?> answered=answerFileDialog(chosen,java.awt.event.KeyEvent.VK_TAB,java.awt.event.KeyEvent.VK_ENTER);
		// Compared as canonical files, since the dialog may give an equal file under a different
		// path form.
		assertEquals(chosen.getCanonicalFile(),app.getFileFromDialog().getCanonicalFile());
		answered.get(10,TimeUnit.SECONDS);
		answered=answerFileDialog(null,java.awt.event.KeyEvent.VK_ESCAPE);
		assertNull(app.getFileFromDialog());
		answered.get(10,TimeUnit.SECONDS);
	}
	@Test public void iconsLoadAndRecordTheirPaths()throws Exception{
		File png=tmp.newFile("icon.png");
		// A real 3 by 2 PNG, so width 3 and height 2 identify which image each field holds.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3,2,java.awt.image.BufferedImage.TYPE_INT_RGB),"png",png);
		PinsetApplication app=new PinsetApplication();
		String relative=tmp.getRoot()+"/./icon.png";
		app.loadApplicationImage(relative);
		app.loadFileImage(relative);
		assertEquals(3,new javax.swing.ImageIcon(app.image).getIconWidth());
		assertEquals(2,new javax.swing.ImageIcon(app.image_file).getIconHeight());
		// Absolute paths are canonical, with ./ removed, while the relative fields keep the string
		// exactly as passed.
		assertEquals(png.getCanonicalPath(),app.applicationImagePath_absolute);
		assertEquals(relative,app.applicationImagePath_relative);
		assertEquals(png.getCanonicalPath(),app.fileImagePath_absolute);
		assertEquals(relative,app.fileImagePath_relative);
	}
	@Test public void baseURLIsTheFolderOfAnExistingFileAndNullForAMissingOne()throws Exception{
		tmp.newFile("here.txt");
		PinsetApplication app=new PinsetApplication();
		// The base URL is the existing file's folder, in canonical form, as a URL.
		assertEquals(tmp.getRoot().getCanonicalFile().toURI().toURL(),app.getBaseURL(tmp.getRoot()+"/./here.txt"));
		// Null for a file that does not exist.
		assertNull(app.getBaseURL(tmp.getRoot()+"/missing.txt"));
	}
}
