/*
 * Hosts a block-coding web page in a JavaFX window and connects it to the local machine. A Region
 * subclass stacks a toolbar of actions above a WebView whose engine loads a start page chosen by
 * the pro flag. Toolbar links, the F12 key and the page's alert, confirm, prompt and popup calls
 * reach Java methods. These methods read the Blockly workspace through executeScript, write
 * sketches and XML to disk, and start Windows commands for Device Manager, driver installers, the
 * uploader and the installer. Around long operations they call page functions such as pushLayer
 * and layerClose. Each finished page load leads to either a licence check or an update check, and
 * the port and board combo boxes hold the selection that upload and the serial monitor read.
 */
package LorneTix;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import netscape.javascript.JSObject;

import org.apache.commons.io.IOUtils;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;

public class Main extends Application {

	private Scene scene;
	Stage mStage;
	/**
	 * Set to true before each upload and cleared only when the uploader's error stream prints the
	 * success line. Both the background task and the FX-thread callbacks it posts read this flag,
	 * so it decides which result dialog appears.
	 */
	boolean error = true;

	/**
	 * Sent as the ver query parameter on the first load. Also passed to the page's checkForm calls
	 * and to CheckVersion.
	 */
	private int madeDate = 20160718;
	
	/**
	 * Chooses the start page URL and, after a certify page loads, whether checkGenuine or
	 * checkLite runs. Nothing in this class assigns it after initialization.
	 */
	private boolean pro = false;

	/**
	 * Computed in start and reused as the size of every popup window the page opens.
	 */
	private int windowSizeWidth = 0;
	private int windowSizeHeight = 0;
	
	/**
	 * Base of the start page. Also the prefix for update downloads (with files/ appended) and the
	 * address given to CheckVersion.
	 */
	String systemUrl = null;
	@Override
	public void start(Stage stage) {

		// This must run before new Browser(), because the Browser constructor loads systemUrl
		// immediately.
		if(pro)	systemUrl = "http://blockcoder.example/codeiSW_PLUS_Scenario";
		else	systemUrl = "http://blockcoder.example/codeiPlusNew/engine/core/";
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		// apply the styles
		stage.getIcons().add(new Image(getClass().getResourceAsStream("codei.kr.png")));
		stage.setTitle("codei Plus :: GUI Programming for Arduino");
		Browser mBrowser = new Browser();

		// The scene is the screen size minus fixed margins. For example, a 1920x1080 screen gives
		// a 1904x1005 scene.
		windowSizeWidth = screenSize.width-16;
		windowSizeHeight = screenSize.height-75;
		
		scene = new Scene(mBrowser,windowSizeWidth,windowSizeHeight);
		stage.setScene(scene);
		scene.getStylesheets().add("LorneTix/BrowserToolbar.css");
		stage.show();
			
		// Dialogs shown while the Browser constructor runs, such as the no-port message from
		// updatePort, happen before this assignment and so see mStage as null.
		mStage = stage;
		// Closing the main window exits the whole FX platform, which also ends any popup windows
		// the page opened.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override 
			public void handle(WindowEvent event) {
				Platform.exit();
			}
		});

		// F12 puts the generated sketch on the system clipboard. Consuming the event stops it from
		// reaching other handlers.
		stage.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() 
		{
		    @Override public void handle(KeyEvent e) 
		    {
		        if (e.getCode() == KeyCode.F12) {
		    		mBrowser.copySketch();
		            e.consume();
		        }
		    }
		});
		
	

		
	}


	public static void main(String[] args) { 
		launch(args);
	}

	/**
	 * Region that places the toolbar above the main WebView and owns every toolbar action and
	 * WebEngine handler. Its constructor wires all of these and then starts the first page load.
	 */
	class Browser extends Region {

		private WebView linkView;
		
		private HBox toolBar;

		/**
		 * captions and captions_en are parallel arrays. The same index selects the action in the
		 * constructor's switch, so adding or reordering entries means changing both arrays and the
		 * switch together.
		 */
		private String[] captions = { "| 보드확인", "| 드라이버설치", "| 자동검색    ", "| 업로드", "| 불러오기","| 파일저장","| 전체삭제    ","| 모니터    ","| 개발자"};
		private String[] captions_en = { "| SEARCH", "| DRIVER", "| UPDATE Port  ", "| UPLOAD", "| OPEN","| SAVE","| DELETE BLOCKS  ","| SERIAL MONITOR  ","| HOMEPAGE"};
		/**
		 * Order matters. upload sends the selected index plus one, so the first entry goes out as
		 * 1, the second as 2, and so on. serialMonitor also looks up names here by the board
		 * combo's index.
		 */
		private String[] boards = { 
				"Arduino Uno", "Arduino Leonardo", "Arduino Esplora", "Arduino Micro","Arduino Duemilanove(328)","Arduino Duemilanove(168)",  
				"Arduino Nano(328)", "Arduino Nano(168)", "Arduino Mini(328)", "Arduino Mini(168)", "Arduino Pro Mini(328)", "Arduino Pro Mini(168)", 
				"Arduino Mega 2560/ADK","Arduino Mega 1280","Arduino Mega 8","Microduino Core+(644)","Freematics OBD-II Adapter"};

		/**
		 * Sized from captions, so captions_en needs at least as many entries for the English
		 * branch.
		 */
		final Hyperlink hpls[] = new Hyperlink[captions.length];

		final WebView browser = new WebView();
		final WebEngine webEngine = browser.getEngine();


		final Button hideAll = new Button("Hide All");
		final Button showAll = new Button("ShowAll");


		final ComboBox comboBox = new ComboBox();
		final ComboBox comboBoard = new ComboBox();

		/**
		 * Index 0 is the placeholder entry. Upload and the serial monitor refuse to run below 1
		 * and call the page's portError instead.
		 */
		int selectedPortIndex = 0;
		int selectedBoard = 0;

		private boolean needForumButtons = false;

		/**
		 * Inserts each board at its own index. A second call would append duplicates, so it runs
		 * only once, from the constructor. Selecting the first board makes upload send board 1
		 * until the user picks another.
		 */
		private void updateListBoard() {
			for(int i=0;i<boards.length;i++){
				comboBoard.getItems().add(i, boards[i]);
			}
			comboBoard.getSelectionModel().select(0);
		}

		/**
		 * Opens Windows Device Manager through cmd start and echoes any output to the console. The
		 * read loop ends when the cmd process closes its output.
		 */
		private void searchBoard(){
			Process process = null;
			String cmd[] = {"cmd", "/c", "start","devmgmt.msc"};
			String str = null;

			try {
				process = new ProcessBuilder(cmd).start();

				BufferedReader stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
				while ((str = stdOut.readLine()) != null) {
					System.out.println(str);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

		/**
		 * Asks wmic for the OS architecture and starts the 32-bit installer from the drivers
		 * folder if any output line contains 32, otherwise the 64-bit one. Any IOException is
		 * ignored.
		 */
		private void installDriver(){
			Process process = null;
			String str = null;
			try {
				//amd64(x64), x86(32bit)
				boolean x86 = false;
				process = new ProcessBuilder("cmd.exe", "/c", "wmic OS get OSArchitecture").start();
				BufferedReader stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
				while ((str = stdOut.readLine()) != null) {
					// A line such as 32-bit sets x86, while 64-bit does not, since it has no "32".
					if(str.contains("32")) x86 = true;
				}
				String cmd[];
				if(x86) cmd = new String[] {"cmd", "/c", "start","drivers\\x86.exe"};
				else	cmd = new String[] {"cmd", "/c", "start","drivers\\x64.exe"};
				process = new ProcessBuilder(cmd).start();

				stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
				while ((str = stdOut.readLine()) != null) {
					System.out.println(str);
				}

			} catch (IOException e) {}
		}

		/**
		 * Rebuilds the port list: a placeholder at index 0, then the comma-separated names from
		 * SearchBoard.resultPort. With ports COM3,COM5 the list becomes placeholder, COM3, COM5,
		 * and index 2 is selected. With an empty result only the placeholder remains, so index 0
		 * stays selected and the no-board dialog is shown.
		 */
		private void updatePort(){
			comboBox.getItems().clear();
			comboBox.getItems().add(0, "포트선택");

			SearchBoard arPort = new SearchBoard();
			String port = arPort.resultPort();
			String[] ports = port.split(",");
			if(port.length()>=1){
				for(int i=0;i<ports.length;i++){
					comboBox.getItems().add((i+1), ports[i]);
				}
			}else{
				Dialogs.create()
				.owner(mStage)
				.title("codei Plus for Arduino")
				.masthead(null)
				.message("연결된 아두이노가 없습니다. 아두이노를 연결한 후 메뉴에서 [자동검색]을 클릭하세요.")
				.styleClass("cross-platform")
				.showInformation();
			}
			comboBox.getSelectionModel().select(comboBox.getItems().size()-1);
			// Assigned directly so the stored index matches the selection, whether or not the
			// combo box's action handler fires on a programmatic select.
			selectedPortIndex = comboBox.getItems().size()-1;
		}

		/**
		 * Writes the generated sketch, with a fixed header comment, to output/output.ino under the
		 * working directory. It then runs ArduinoUploader from the compiler folder, passing the
		 * sketch path, the one-based board number and the port name. The page stays covered by
		 * pushLayer until one of the task's completion paths calls layerClose.
		 */
		private void uploadProgram(){
			
			String inoSource = "/////////////////////////////////////////////////////////////////////////" +
					"\n// CodeiPlus for Arduino is Arduino Block Coding Software." +
					"\n// You can download the program to site(http://blockcoder.example/codeiPlusBoard/8932)." +
					"\n// You can learn open lecture anytime and anyware over the internet VOD Service." +
					"\n// This program(codeiPlus for Arduino) has been developed as a multi-language version." +
					"\n// However, Arduino-related block commands are available in English and Korean." +
					"\n// If you want to translated into your native language then contact to my email(contact@blockcoder.example), please." +
					"\n// It is a pleasure to be in touch with you anytime." +
					"\n/////////////////////////////////////////////////////////////////////////\n\n" +
					(String)webEngine.executeScript("Blockly.Arduino.workspaceToCode()");

			if(selectedPortIndex < 1) webEngine.executeScript("portError()");
			else{
				webEngine.executeScript("pushLayer()");
				try {
					FileWriter ino = new FileWriter("output/output.ino");
					BufferedWriter buffer = new BufferedWriter(ino); 

					buffer.write(inoSource);
					buffer.close();

					String selectedPortName = (String)comboBox.getSelectionModel().getSelectedItem();
					// Zero-based combo index plus one, so Arduino Uno is sent as 1 and Arduino
					// Leonardo as 2.
					selectedBoard = comboBoard.getSelectionModel().getSelectedIndex()+1;

					// The sketch path is relative to the compiler directory set below, so it
					// reaches the same output folder written above from the working directory.
					String cmd[] = {"cmd", "/c", "ArduinoUploader", "../output/output.ino", String.valueOf(selectedBoard), selectedPortName};

						ProcessBuilder processBuilder = new ProcessBuilder(cmd);
						processBuilder.directory(new File(System.getProperty("user.dir")+File.separator+"compiler"));
						// Standard output is discarded. Only standard error is read, and that is
						// where the success text is searched for.
						processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
						Process process = processBuilder.start();

						BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
						
						// Collects every stderr line, joined without line breaks, so the failure
						// dialog can show them.
						final StringBuilder result = new StringBuilder();
						// Reset before each run so an earlier successful upload cannot mark this
						// one as successful.
						error = true;
						Service<Void> service = new Service<Void>() {
							@Override protected Task<Void> createTask() {
								return new Task<Void>() {
									@Override protected Void call() throws InterruptedException {
										// Progress counts stderr lines against a fixed maximum of
										// 20. For example, the fifth line reports 5 of 20, and any
										// completion path sets it to 20 of 20.
										final int max = 20;
										updateProgress(0, max);
										int count = 1;
										try {
											String line = null;
											while ((line=stdError.readLine())!=null) {
												result.append(line);
												// The run counts as successful only if this exact
												// text appears in some line. Any other output leaves
												// error true.
												if(line.contains("Compiliation successful completed")) error = false;
												updateProgress(count, max);
												count++;
											}
											
										} catch (IOException e) {
											// A read failure still ends the run normally: progress
											// is set to full and the same success-or-error dialog
											// is built from whatever was collected.
											updateProgress(max, max);
											Platform.runLater(new Runnable() { 
												@Override public void run() {
													if(error){
														Dialogs.create()
														.owner(mStage)
														.title("codei Plus for Arduino")
														.masthead(null)
														.message("에러가 발생하였습니다.")
														.styleClass("cross-platform")
														.showException(new Throwable(result.toString()));
														webEngine.executeScript("layerClose()");
													}else{
														System.out.println(result.toString());
														webEngine.executeScript("sucessCompile()");
														webEngine.executeScript("layerClose()");
													}
												}
											});
											return null;
										} catch (Throwable e) {
											updateProgress(max, max);
											Platform.runLater(new Runnable() { 
												@Override public void run() {
													if(error){
														Dialogs.create()
														.owner(mStage)
														.title("codei Plus for Arduino")
														.masthead(null)
														.message("에러가 발생하였습니다.")
														.styleClass("cross-platform")
														.showException(new Throwable(result.toString()));
														webEngine.executeScript("layerClose()");
													}else{
														System.out.println(result.toString());
														webEngine.executeScript("sucessCompile()");
														webEngine.executeScript("layerClose()");
													}
												}
											});
											throw e;
										}
										updateProgress(max, max);
										// Dialogs and page scripts must run on the FX thread, so
										// the result is posted with runLater from this worker
										// thread.
										Platform.runLater(new Runnable() { 
											@Override public void run() {
												if(error){
													Dialogs.create()
													.owner(mStage)
													.title("codei Plus for Arduino")
													.masthead(null)
													.message("에러가 발생하였습니다.")
													.styleClass("cross-platform")
													.showException(new Throwable(result.toString()));
													webEngine.executeScript("layerClose()");
												}else{
													System.out.println(result.toString());
													webEngine.executeScript("sucessCompile()");
													webEngine.executeScript("layerClose()");
												}
											}
										});

										return null;
									}
								};
							}
						};

						// The progress dialog is bound to the service before start, so it follows
						// the task from its first update. uploadProgram returns immediately while
						// the task runs in the background.
						Dialogs.create().owner(mStage)
						.title("codei Plus for Arduino")
						.masthead("Arduino Compiler")
						.message("컴파일 및 업로드 중입니다. 잠시만 기다려주세요.")
						.styleClass("cross-platform")
						.showWorkerProgress(service);
						service.start();

				

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Reads the chosen XML file as UTF-8 and passes the text to the page's uploadXML function.
		 * Lines are trimmed and joined with no separator, so "<a>" followed by "  <b/>" becomes
		 * "<a><b/>". A cancelled chooser or a read error leaves the workspace unchanged.
		 */
		private void openXML(){
			FileChooser chooser = new FileChooser();
			chooser.setTitle("codei Plus :: Open XML File");
			chooser.setInitialDirectory(new File(System.getProperty("user.dir")+File.separator+"save"));

			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("xml", "*.xml"));
			File loadFile = chooser.showOpenDialog(browser.getScene().getWindow());

			BufferedReader br;
			StringBuilder sb = new StringBuilder();
			String line = null;

			if (loadFile != null) {
				try {
					//UTF8
					br = new BufferedReader(new InputStreamReader(new FileInputStream(loadFile), "UTF8"));
					while ((line = br.readLine()) != null) sb.append(line.trim());
					br.close();
				}catch (Exception e) { return; }

				JSObject jsobj = (JSObject)webEngine.executeScript("window");
				jsobj.call("uploadXML", sb.toString());
			}
		}

		/**
		 * Serializes the main Blockly workspace to XML text through the page, then writes it as
		 * UTF-8 to the chosen file. The FileOutputStream replaces any earlier content, and
		 * cancelling the chooser writes nothing.
		 */
		private void saveXML(){
			
			// load workspace XML into a variable
			String inoXML = (String)webEngine.executeScript("Blockly.Xml.domToText(Blockly.Xml.workspaceToDom(Blockly.mainWorkspace))");
			System.out.println(inoXML);
			
			FileChooser chooser = new FileChooser();
			chooser.setTitle("codei Plus :: Save XML File");
			chooser.setInitialDirectory(new File(System.getProperty("user.dir")+File.separator+"save"));
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("xml", "*.xml"));
			File saveFile = chooser.showSaveDialog(browser.getScene().getWindow());
			if (saveFile != null) {
				
		        try{
		            saveFile.createNewFile();
		            BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(saveFile.getPath()), "UTF8"));
		            output.write(inoXML);
		            output.close();
		        }
		        catch ( IOException e ){
		            e.printStackTrace();
		        }
		        
			}	
		}

		/**
		 * Delegates to the page's discard function; no Java state changes.
		 */
		private void deleteAll() {
			webEngine.executeScript("discard()");
		}

		/**
		 * Needs a real port selection, as upload does. Loads the layout with a CustomDialog as
		 * both controller and root and labels it with port and board, for example COM3(Arduino
		 * Uno). It then calls start and close in that order before uncovering the page.
		 */
		private void serialMonitor(){

			if(selectedPortIndex < 1) webEngine.executeScript("portError()");
			else{

				//모니터 창

				webEngine.executeScript("pushLayer()");

				FXMLLoader loader = new FXMLLoader(getClass().getResource("CustomDialog.fxml"));
					// create and set the custom controller
				CustomDialog controller = new CustomDialog();
				loader.setController(controller);
				loader.setRoot(controller);
					// now display the dialog

				String selectedInfo = comboBox.getSelectionModel().getSelectedItem()+"("+
						boards[comboBoard.getSelectionModel().getSelectedIndex()]+")";

				controller.setText(selectedInfo);
				controller.setComPort((String)comboBox.getSelectionModel().getSelectedItem());
				controller.start();
				controller.close();

				webEngine.executeScript("layerClose()");
			}
		}

		/**
		 * Gives the home page address to the Windows URL handler through rundll32 so the default
		 * browser opens it, and echoes any output.
		 */
		private void helpLorneTix(){
			Process process = null;
			String cmd[] = {"rundll32", "url.dll", "FileProtocolHandler", "http://blockcoder.example"};
			String str = null;

			try {
				process = new ProcessBuilder(cmd).start();

				BufferedReader stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
				while ((str = stdOut.readLine()) != null) {
					System.out.println(str);
				}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

}
	   /**
	    * Copies the same generated code that upload uses, but without the header comment, to the
	    * clipboard as plain text.
	    */
	   private void copySketch(){
		   
	   	   String sketchSource = (String)webEngine.executeScript("Blockly.Arduino.workspaceToCode()");
	   	   final Clipboard clipboard = Clipboard.getSystemClipboard();
	       final ClipboardContent content = new ClipboardContent();
	       content.putString(sketchSource);
	       clipboard.setContent(content);
	   	   
	   }

		/**
		 * Order matters here. The combos are filled and the port list built before the toolbar is
		 * assembled. The engine handlers are installed before load so the first page's dialogs and
		 * load events are handled. The load uses systemUrl, which start sets before constructing
		 * the Browser.
		 */
		public Browser() {
			getStyleClass().add("browser");
			browser.setContextMenuEnabled(false);

			for (int i = 0; i < captions.length; i++) {
				Hyperlink hpl;
				// Korean captions are used only when user.language is exactly ko; every other
				// locale gets the English captions.
				if(System.getProperty("user.language").equals("ko")) hpl = hpls[i] = new Hyperlink(captions[i]);
				else hpl = hpls[i] = new Hyperlink(captions_en[i]);

				// The handler captures this copy of i. Its case number must match the caption's
				// position in the array.
				final int index = i;

				hpl.setOnAction(new EventHandler<ActionEvent>() {
					@Override public void handle(ActionEvent e) {
						switch(index){
						case 0: searchBoard(); break;
						case 1: installDriver(); break;
						case 2: updatePort(); break;
						case 3: uploadProgram(); break;
						case 4: openXML(); break;
						case 5: saveXML(); break;
						case 6: deleteAll(); break;
						case 7: serialMonitor(); break;
						case 8: helpLorneTix(); break;
						}
					}
				});

			}

			comboBox.setPrefWidth(100);
			comboBoard.setPrefWidth(200);
			updateListBoard();
			// Runs during construction, so a missing board shows its dialog before the main window
			// is shown.
			updatePort();

			toolBar = new HBox();
			toolBar.setAlignment(Pos.CENTER);
			toolBar.getStyleClass().add("browser-toolbar");
			
			toolBar.getChildren().add(comboBox);
			toolBar.getChildren().add(comboBoard);
			
			toolBar.getChildren().addAll(hpls);
			// The spacer grows to take all spare width, so the centered alignment has no room to
			// act and the combos and links sit at the left.
			toolBar.getChildren().add(createSpacer());

			hideAll.setOnAction(new EventHandler<ActionEvent>() {
				@Override public void handle(ActionEvent t) {
					webEngine.executeScript("hideAll()");
				}
			});


			showAll.setOnAction(new EventHandler<ActionEvent>() {
				@Override public void handle(ActionEvent t) {
					webEngine.executeScript("showAll()");
				}
			});


			comboBox.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(final ActionEvent ev)
				{
					// Includes the placeholder, so choosing it again sets 0 and blocks upload and
					// the serial monitor.
					selectedPortIndex = comboBox.getSelectionModel().getSelectedIndex();
				} 
			});

			comboBoard.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(final ActionEvent ev)
				{
					// One-based, like the number sent to the uploader. uploadProgram recomputes it
					// from the selection anyway.
					selectedBoard = comboBoard.getSelectionModel().getSelectedIndex()+1;
				} 
			});

			// A page alert shows an information dialog. A message that contains EXIT also exits
			// the platform once the dialog returns.
			webEngine.setOnAlert(new EventHandler<WebEvent<String>>(){
				@Override
				public void handle(WebEvent<String> msg) {
					Dialogs.create()
					.owner(mStage)
					.title("codei Plus for Arduino")
					.masthead(null)
					.message(msg.getData())
					.styleClass("cross-platform")
					.showInformation();
					if(msg.getData().contains("EXIT")) Platform.exit();
				}
			});

			// Returns true only for Yes. No, Cancel and closing the dialog all return false to the
			// page's confirm call.
			webEngine.setConfirmHandler(new Callback<String,Boolean>(){
				@Override
				public Boolean call(String msg) {
					Action response = Dialogs.create()
							.owner(mStage)
							.title("codei Plus for Arduino")
							.masthead(null)
							.message(msg)
							.styleClass("cross-platform")
							.showConfirm();

					if(response == Dialog.ACTION_YES) return true;
					else return false;
				}
			});

			// Returns the typed text, or null when the input dialog is cancelled.
			webEngine.setPromptHandler(new Callback<PromptData,String>(){
				@Override
				public String call(PromptData msg) {

					Optional<String> response = Dialogs.create()
							.owner(mStage)
							.title("codei Plus for Arduino")
							.masthead(null)
							.message(msg.getMessage())
							.styleClass("cross-platform")
							.showTextInput();
					if(response.isPresent()) return response.get();
					else	return null;
				}
			});

			// Every popup request gets a new stage the size of the main window. linkView is
			// overwritten each time, so it only refers to the newest popup.
			webEngine.setCreatePopupHandler(new Callback<PopupFeatures,WebEngine>(){
				@Override
				public WebEngine call(PopupFeatures popupFeatures) {
					Stage stage = new Stage(StageStyle.UNIFIED);
					stage.getIcons().add(new Image(getClass().getResourceAsStream("codei.kr.png")));
					stage.setTitle("codei Plus :: GUI Programming for Arduino");
					linkView = new WebView();
					stage.setScene(new Scene(linkView,windowSizeWidth,windowSizeHeight));
					stage.show();
					return linkView.getEngine();
				}

			});

			// Runs after every successful load, not just the first. A location containing certify
			// triggers the licence check chosen by pro; any other page triggers an update check.
			webEngine.getLoadWorker().stateProperty().addListener(
					new ChangeListener<Worker.State>() {
						@Override
						public void changed(ObservableValue ov, Worker.State oldState,
								Worker.State newState) {
							if (newState == Worker.State.SUCCEEDED) {
								if(webEngine.getLocation().contains("certify")){
									if(pro) checkGenuine();
									else checkLite();
								}
								else{
									checkUpdate();
								}
							}
						}
					});

			
			// For example, with user.language en the request is systemUrl followed by
			// ?lang=en&ver= and then madeDate.
			webEngine.load(systemUrl+"?lang="+System.getProperty("user.language")+"&ver="+madeDate);
			

			
			// The child order places the WebView after the toolbar. Their positions are set in
			// layoutChildren, not by the Region.
			getChildren().add(toolBar);
			getChildren().add(browser);

		}
		/**
		 * The same handoff as openXML, but with XML supplied by the caller. uploadXML is a page
		 * function, so the page must already be loaded.
		 */
		public void example(String sourceXML){
			JSObject jsobj = (JSObject)webEngine.executeScript("window");
	    	jsobj.call("uploadXML", sourceXML);
		}
		/**
		 * Calls the page's checkForm with an empty serial, Hardware.getSerialNumber, the language,
		 * the local host address and name, and madeDate. If the local host lookup fails, address
		 * and name are passed as null.
		 */
		public void checkLite(){
			JSObject jsobj = (JSObject)webEngine.executeScript("window");

			String hostName = null;
			String hostIP = null;
			try {
				InetAddress addr;
				addr = InetAddress.getLocalHost();
				hostIP = addr.getHostAddress();
				hostName = addr.getHostName();
			} catch (Exception e) {
				e.printStackTrace();
			}
			jsobj.call("checkForm","", Hardware.getSerialNumber(),
					System.getProperty("user.language"),hostIP, hostName,madeDate);
		}
		/**
		 * If FileCoder.sendSerial returns error, the user is sent to registerGenuine. Otherwise
		 * the stored serial goes to checkForm with the same fields as checkLite plus a MAC string.
		 */
		public void checkGenuine(){

			FileCoder serialKey = new FileCoder();
			String checkSerial = null;
			checkSerial = serialKey.sendSerial(); //핵심 기능 id번호 불러오기.

			if(checkSerial.equals("error"))
				registerGenuine();
			else{
				JSObject jsobj = (JSObject)webEngine.executeScript("window");

				String hostName = null;
				String hostIP = null;
				StringBuilder sb = new StringBuilder();
				try {
					InetAddress addr;
					addr = InetAddress.getLocalHost();
					hostIP = addr.getHostAddress();
					hostName = addr.getHostName();

					// The MAC belongs to the interface bound to the local host address. If the
					// lookup fails, the exception is caught and sb stays empty, so an empty MAC
					// string is sent.
					NetworkInterface network = NetworkInterface.getByInetAddress(addr);

					byte[] mac = network.getHardwareAddress();

					for (int i = 0; i < mac.length; i++) {
						// Each byte becomes two uppercase hex digits, joined by dashes. For
						// example, bytes 0x00 0x1A 0x2B give 00-1A-2B.
						sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));		
					}

				}catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println(Hardware.getSerialNumber());
				jsobj.call("checkForm",checkSerial, Hardware.getSerialNumber(),
						System.getProperty("user.language"),hostIP, hostName,madeDate,sb.toString());
			}
		}

		/**
		 * Asks for a product number, asking again when the value is empty or the dialog is
		 * cancelled. Every retry is a recursive call. A non-empty value is URL-encoded and sent to
		 * the licensing server. If that request throws, the error is printed and the method
		 * returns without asking again.
		 */
		public void registerGenuine(){
			Optional<String> response = Dialogs.create()
					.owner(mStage)
					.title("codei Plus for Arduino")
					.masthead("제품번호를 입력해 주십시오.")
					.message(null)
					.styleClass("cross-platform")
					.showTextInput();

			if(response.isPresent()){

				if(response.get().length()<1) {
					registerGenuine();
					return;
				}
				//serial check

				try {

					URL url = new URL("http://licensing.example/codeiPlus/certify/php/serialCheck.php?serialSW="+URLEncoder.encode(response.get(), "UTF-8"));

					URLConnection con = url.openConnection();
					InputStream in = con.getInputStream();
					// getContentEncoding is null when the response has no Content-Encoding header,
					// and IOUtils then decodes with the platform default charset.
					String encoding = con.getContentEncoding();
					String result = IOUtils.toString(in, encoding);

					// contains matches anywhere in the body, so both 1 and 01 count as accepted.
					// On acceptance, new FileCoder(value) stores the number and checkGenuine runs
					// again with it.
					if(result.contains("1")){
						new FileCoder(response.get());
						checkGenuine();
					}else{

						Action response2 = Dialogs.create()
								.owner(mStage)
								.title("codei Plus for Arduino")
								.masthead("잘못된 제품번호입니다.")
								.message("다시 입력하겠습니까? 취소하면 프로그램이 종료됩니다.")
								.styleClass("cross-platform")
								.showConfirm();
						// Yes asks again through recursion; any other answer exits the
						// application.
						if(response2 == Dialog.ACTION_YES) registerGenuine();
						else Platform.exit();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}else registerGenuine();

		}

		/**
		 * CheckVersion is given systemUrl and madeDate. When it reports an update, the page is
		 * covered and the user is asked. Yes starts the download with the file name and version
		 * CheckVersion supplies, and No uncovers the page. With no update, nothing happens.
		 */
		public void checkUpdate(){
			CheckVersion version = new CheckVersion(systemUrl,madeDate);
			if(version.check()){ //version check

				webEngine.executeScript("pushLayer()");
				Action response = Dialogs.create()
						.owner(mStage)
						.title("codei Plus for Arduino")
						.masthead(null)
						.message("업데이트가 있습니다. 최신 버전으로 업데이트 하시겠습니까?")
						.styleClass("cross-platform")
						.showConfirm();

				if(response == Dialog.ACTION_YES) updateProgram(version.updateFileUrl(), version.updateVersion());
				else webEngine.executeScript("layerClose()");
			}
		}

		/**
		 * FileDownload acts as a Worker. The progress dialog binds to it, a failure offers to
		 * restart it, and success tells the page and launches the installer, which ends the
		 * application. startInstaller runs a file with the second argument's name from the
		 * downloads folder under the working directory.
		 */
		public void updateProgram(String fileUrl, String fileVersion){
			FileDownload update = new FileDownload(systemUrl+"files/"+fileUrl,"codeiPlus.exe");

			Dialogs.create()
			.owner(mStage)
			.title("codei Plus for Arduino")
			.masthead("codei Plus update downloader")
			.message("최신 버전을 다운로드 중입니다. 잠시만 기다려주세요.")
			.styleClass("cross-platform")
			.showWorkerProgress(update);

			update.setOnFailed(new EventHandler<WorkerStateEvent>(){
				@Override
				public void handle(WorkerStateEvent event) {
					Platform.runLater(new Runnable() { 
						@Override public void run() {
							Action response = Dialogs.create()
									.owner(mStage)
									.title("codei Plus for Arduino")
									.masthead(null)
									.message("다운로드에 실패했습니다. 다시 시도하겠습니까?")
									.styleClass("cross-platform")
									.showConfirm();
							// restart runs the same download again from the start. Declining
							// uncovers the page that checkUpdate covered.
							if(response == Dialog.ACTION_YES) update.restart();
							else webEngine.executeScript("layerClose()");
						}
					});
				}
			});

			update.setOnSucceeded(new EventHandler<WorkerStateEvent>(){
				@Override
				public void handle(WorkerStateEvent event) {
					Platform.runLater(new Runnable() { 
						@Override public void run() {
							webEngine.executeScript("sucessUpdate()");
							startInstaller();
						}
					});
				}
			});

			update.start();
		}

		/**
		 * cmd /k start launches the downloaded installer as its own process, and the platform
		 * exits at once without waiting for it. If the launch throws, the application stays open.
		 */
		private void startInstaller(){
			String cmd[] = {"cmd", "/k", "start",System.getProperty("user.dir")+File.separator+"downloads"+File.separator+"codeiPlus.exe"};
			
			try {
				new ProcessBuilder(cmd).start();
				Platform.exit();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		private class JavaApp {
	        public void exit(){
	            Platform.exit();
	        }
	    }

		private Node createSpacer() {
			Region spacer = new Region();
			HBox.setHgrow(spacer, Priority.ALWAYS);
			return spacer;
		}

		/**
		 * The toolbar gets its preferred height for the current width at the top, and the WebView
		 * gets the rest. For example, a 1005-pixel region with a 40-pixel toolbar gives the
		 * WebView 965 pixels starting at y 40.
		 */
		@Override
		protected void layoutChildren() {
			double w = getWidth();
			double h = getHeight();
			double tbHeight = toolBar.prefHeight(w);
			layoutInArea(toolBar, 0, 0, w, tbHeight, 0, HPos.CENTER,VPos.CENTER);
			layoutInArea(browser, 0, tbHeight, w, h-tbHeight, 0, HPos.CENTER,VPos.CENTER);
		}

	}
}
