/*
 * Runs a two-page import wizard inside a TabHost. Page one lets the user pick a file, reads its
 * header to learn whether a password and hint are needed, and checks the password. Page two reads
 * the file, stores its SIM titles, locations and any conflicts in the ImportApplication object,
 * and writes them to LocationDatabase. The stage field records progress; it is saved across
 * recreation, along with the tab, path, password, hint and error, so each setup method can rebuild
 * its page in the right state. Pages change only through switchPage, which either shows a page or
 * ends the activity.
 */
package com.lanrario.callmanager.manageall.importexport;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanrario.callmanager.MainActivity;
import com.lanrario.callmanager.R;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.location.database.LocationDatabase;
import com.lanrario.callmanager.manageall.ItemTitle;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.List;

public class ImportActivity2 extends android.support.v7.app.AppCompatActivity implements FileBrowserListener, FileDialogFragment.FileDialogListener{

	/**
	 * Reader shared by both pages: page one opens it only to test the password, and page two opens
	 * a fresh one to read the whole file.
	 */
	protected ReadSaveFile.In reader;
	private TextView filePathView;
	private TextView errorText;
    /**
     * True when the header of the chosen file reported a password; page one uses it to show the
     * password box again after recreation.
     */
    protected boolean passwordRequired;
	private String errorCode;
	/**
	 * True only when the activity was started with a file in its intent data; it then keeps the
	 * action bar and skips the ad banner.
	 */
	private boolean launched;
	private RelativeLayout passwordLayout;
	private ImportApplication importApplication;
	
	private LayoutInflater inflater;
	/**
	 * One flag per page, so each page layout is inflated into its tab container once per activity
	 * instance and revisiting a page does not add duplicate views.
	 */
	private boolean[] pagesInflated;
	
	

	/**
	 * The TabHost object
	 */
	private TabHost tabHost;

	/**
	 * Current tab
	 */
	private int currentTab;

	/**
	 * 
	 * Import progress <br>
	 * Stage 0 => choosing the file <br>
	 * Stage 1 => file chosen, ready to be read <br>
	 * Stage 2 => file read, checking for conflicts <br>
	 * 3 => import completed <br>
	 * 10 => Read error reading file
	 */
	private int stage;

	/**
	 * Password of the file
	 */
	private String password;

	/**
	 * Hint for password
	 */
	private String hint;

	/**
	 * Path of the file to import
	 */
	private String filePath;

	/**
	 * Import result
	 */
	private String result;



	private static final String passwordFlagKey = null;
	private ScrollView scrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		MainActivity.applyLanguage(this);
		setContentView(R.layout.activity_import);

		// A fresh start resets every field; otherwise the values come back under the same keys
		// that onSaveInstanceState writes, so the two methods must stay in step.
		if (savedInstanceState == null) {
			currentTab = 0;
			password = "";
			hint = "";
			result = null;
			errorCode = null;
			passwordRequired = false;
			stage = 0;
			launched = false;
		} else {
			currentTab = savedInstanceState.getInt("ctab");
			password = savedInstanceState.getString("passes");
			hint = savedInstanceState.getString("hints");
			filePath = savedInstanceState.getString("dir");
			result = savedInstanceState.getString("result");
			errorCode = savedInstanceState.getString("errorcode");
			passwordRequired = savedInstanceState.getBoolean(passwordFlagKey);
			stage = savedInstanceState.getInt("stage");
			launched = savedInstanceState.getBoolean("launched");
		}


		pagesInflated = new boolean[2];


		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		TabHost.TabSpec spec = tabHost.newTabSpec("tab1");
		spec.setIndicator("1");
		spec.setContent(R.id.layout1);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("tab2");
		spec.setIndicator("2");
		spec.setContent(R.id.layout2);
		tabHost.addTab(spec);




		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Must run before readFileHeader below, because setting up page one is what assigns
		// filePathView, errorText and passwordLayout, which the header check writes to.
		switchPage(-1, currentTab);

		// Disabling the tab widget stops the user from tapping between tabs, so pages only change
		// through the buttons that call switchPage.
		tabHost.getTabWidget().setEnabled(false);

		if (savedInstanceState == null) {
			Intent intent = getIntent();
			try {
				// With no intent data, getData() returns null and the resulting
				// NullPointerException is swallowed, leaving launched false; any
				// NullPointerException thrown inside readFileHeader is swallowed the same way.
				filePath = intent.getData().getPath();
				readFileHeader();			
				launched = true;
			} catch (NullPointerException e) {}
		}

		if (!launched) {
			getSupportActionBar().hide();

			boolean showAd = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ads", true); 

			if (showAd) {
				MainActivity.showAdBanner(this);
			}
		}
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("ctab", currentTab);
		savedInstanceState.putString("passes", password);
		savedInstanceState.putString("hints", hint);
		savedInstanceState.putString("dir", filePath);
		savedInstanceState.putString("result", result);
		savedInstanceState.putString("errorcode", errorCode);
		savedInstanceState.putBoolean(passwordFlagKey, passwordRequired);
		savedInstanceState.putInt("stage", stage);
		savedInstanceState.putBoolean("launched", launched);
	}


	/**
	 * Switches to a new tab page
	 * @param oldPage
	 * @param newPage
	 */
	public void switchPage(int oldPage, int newPage) {

		// Pairs used by callers are (0,0) to finish with RESULT_OK, (0,1) to go from page one to
		// page two, and (1,0) to return to page one; onCreate passes -1 so the saved tab is set up
		// without finishing.
		if (oldPage == 0 && newPage == 0) {
			// both 0 means that this action fired from a cancel or next button
			// quit the activity
			setResult(RESULT_OK, new Intent());
			finish();
		} else {
			if (newPage==0) {
				setupStageOne((ViewGroup) findViewById(R.id.layout1));
			} else if (newPage == 1) {
				setupStageTwo((ViewGroup) findViewById(R.id.layout2));
			}
			tabHost.setCurrentTab(newPage);
			currentTab = newPage;
		}
	}
	


	/**
	 * Setup the first page
	 * @param vg
	 */
	private void setupStageOne(ViewGroup vg) {
		// Returning to page one always restarts progress, so a later Next reads the file again.
		stage = 0;
		if (!pagesInflated[0]) {
			inflater.inflate(R.layout.fragment_import1, vg);
			pagesInflated[0] = true;
		}

		Button selectFileButton = (Button) vg.findViewById(R.id.selectDirectory);
		filePathView = (TextView) vg.findViewById(R.id.filePath);
		errorText = (TextView) vg.findViewById(R.id.error_text);
		passwordLayout = (RelativeLayout) vg.findViewById(R.id.passwordLayout);
		scrollView = (ScrollView) vg.findViewById(R.id.scrollview);

		// After recreation the password box is shown again from the saved flag and hint, since the
		// header is not reread.
		if (passwordRequired) {
			passwordLayout.setVisibility(View.VISIBLE);
			// show hint
			if (hint != null && !hint.equals("")) {			
				TextView hintText = (TextView) passwordLayout.findViewById(R.id.hint);
				if (hint!=null && !hint.equals("")) {
					hintText.setVisibility(View.VISIBLE);
					hintText.setText(getResources().getText(R.string.hint) + hint);
				}
			}
			scrollToBottom();
		}

		selectFileButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFileBrowser(filePathView, errorText, passwordLayout);
			}
		});

		Button nextButton = (Button) vg.findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// check file path is valid
				if (filePath== null || filePath.equals("")) {
					errorText.setText(getResources().getString(R.string.choose_input));
				} else {
					try {
						// open input
						reader = (new ReadSaveFile(filePath)).new In();

						// check password
						if (passwordLayout.getVisibility() == View.VISIBLE) {
							EditText passwordView = (EditText) passwordLayout.findViewById(R.id.enterPassword);
							password = passwordView.getText().toString();

							if (reader.isPasswordCorrect(password)) {	

							} else {
								throw new IllegalArgumentException(getResources().getString(R.string.password_wrong));
							}
						} 

						// Success clears the stored error and the message; on any exception the
						// message, or toString when the message is null, is shown and return keeps
						// the user on page one.
						errorCode = "";
						errorText.setText("");
					} catch (Exception ex) {		
						// update error text
						ex.printStackTrace();
						errorCode = ex.toString();

						if (ex.getMessage() == null) {
							errorText.setText(ex.toString());
						}  else {
							errorText.setText(ex.getMessage());
						}
						return;
					} finally {
						try {
							reader.close();
						} catch (IOException | NullPointerException e) {
							e.printStackTrace();
						}
					}

					// Stage 1 tells setupStageTwo that it still has to read the file with the
					// entered password.
					stage = 1;
					switchPage(0, 1);
				}			
			}
		});


		Button cancelButton = (Button) vg.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchPage(0, 0);
			}
		});

		// show the chosen file path

		if (filePath != null && !filePath.equals("")) {
			filePathView.setText(filePath);
		}
	}



	private void setupStageTwo(ViewGroup vg) {

		// The slide-in animation is set every time page two is set up, including after recreation.
		vg.setAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_right_full));

		if (!pagesInflated[1]) {
			inflater.inflate(R.layout.fragment_import2, vg);
			pagesInflated[1] = true;
		}

		Log.d("ImportActivity", "setupPage1");

		final Button nextButton = (Button) vg.findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchPage(0,0);
			}
		});

		final Button cancelButton = (Button) vg.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchPage(1, 0);
				// setupStageOne has already reset stage to 0; this repeats it after the page
				// switch.
				stage = 0;
			}
		});

		final TextView instructionText = (TextView) vg.findViewById(R.id.instruction);




		// The cast requires the app's Application class to be ImportApplication. Its data outlives
		// the activity, so a recreated page two at stage 2 or 3 reuses it without reading the file
		// again.
		importApplication = (ImportApplication) getApplication();
        final LocationDatabase locationDatabase = LocationDatabase.getInstance(this);

		// Reading happens only on the first setup after Next; a failure switches stage to 10,
		// which skips the storing step below.
		if (stage == 1) {
			// reading input from file

			try {
				reader = (new ReadSaveFile(filePath)).new In();
				reader.read(password);

			} catch (Exception e) {
				e.printStackTrace();
				errorCode = e.toString();
				Log.d("ImportActivity", "error reading file, error msg:" + errorCode);
				stage = 10;
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (stage == 1) {
				Log.d("ImportActivity", "successfully read file");
				stage = 2;

				// The parsed lists are taken from the reader after it has been closed in the
				// finally block above.
				List<List<LocationItem>> inLocations = reader.getLocations();
				List<ItemTitle> inSims = reader.getSims();

				importApplication.setLocations(inLocations);
				importApplication.setSims(inSims);


				// Conflicts are computed between the incoming SIM titles and locations and the
				// database contents, and are stored so hasConflicts can decide the next step.
				importApplication.setConflicts(locationDatabase.findConflicts(inSims, inLocations));
			}
		}


		if (stage == 10) {			
			// failed to import file... show error window
			instructionText.setText(getResources().getString(R.string.failimport) + filePath);
		} else {
			// check for conflicts
			if (stage == 2) {
				Log.d("ImportActivity", "stage == 2");
				
				final List<ItemTitle> sims = importApplication.getSims();
				final List<List<LocationItem>> locations = importApplication.getLocations();

				final RelativeLayout conflictLayout = (RelativeLayout) vg.findViewById(R.id.conflictLayout);

				// With conflicts, importing waits for the user: each of the two buttons imports,
				// passing true or false as the last argument, then moves to stage 3 and shows the
				// done text and the Next button.
				if (importApplication.hasConflicts()) {
					// show conflict layout
					conflictLayout.setVisibility(View.VISIBLE);



					Button button1 = (Button) conflictLayout.findViewById(R.id.cbutton1);
					Button button2 = (Button) conflictLayout.findViewById(R.id.cbutton2);

					button1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							locationDatabase.importData(sims, locations, true);
							conflictLayout.setVisibility(View.GONE);
							stage = 3;
							instructionText.setText(getResources().getString(R.string.imported) + filePath);
							nextButton.setVisibility(View.VISIBLE);
							cancelButton.setVisibility(View.GONE);							
						}
					});

					button2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
                            locationDatabase.importData(sims, locations, false);
							conflictLayout.setVisibility(View.GONE);
							stage = 3;
							instructionText.setText(getResources().getString(R.string.imported) + filePath);
							nextButton.setVisibility(View.VISIBLE);
							cancelButton.setVisibility(View.GONE);							
						}
					});

				} else {
					// import
					conflictLayout.setVisibility(View.GONE);
                    locationDatabase.importData(sims, locations, false);
					stage = 3;
				}
			}

			// Stage 3 is also reached directly after recreation, so the result text is shown again
			// without importing a second time.
			if (stage == 3) {
				instructionText.setText(getResources().getString(R.string.imported) + filePath);
				nextButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
			}

		}
	}


	private void showFileBrowser( TextView filePathView, TextView errorText, RelativeLayout passwordLayout) {

		String directory;
		String fileName;
		
		// The current path is split for the dialog; for example "/sdcard/a.bak" gives directory
		// "/sdcard" and, starting at index 7 + 1 = 8, file name "a.bak".
		if (filePath == null || filePath.equals("")) {
			directory = "";
			fileName = "";
		} else {
			directory = new File(filePath).getParent();
			if (directory == null) {
				directory = "";
			}
			fileName = filePath.substring(directory.length()+1);
		}

		FileDialogFragment fDialog = FileDialogFragment.newInstance(0, fileName, directory);
		fDialog.show(getSupportFragmentManager(), "import");
	}


    @Override
    public void onDirectorySelected(String directory, String fileName) {
        // Called back by the file dialog; the parts are joined with "/", so "/sdcard" and "a.bak"
        // give "/sdcard/a.bak", and the new file's header is checked right away.
        filePath = directory + "/" + fileName;
        readFileHeader();
    }



    /**
     * Opens only the header of filePath to find out whether a password is needed. It shows or
     * hides the password box and hint, and sets passwordRequired. Any read error is shown in
     * errorText and hides the box.
     */
    private void readFileHeader() {

        filePathView.setText(filePath);

        ReadSaveFile.In headerReader = null;
        try {	
            headerReader = (new ReadSaveFile(filePath)).new In();

            if (headerReader.hasPassword()) {

                passwordLayout.setVisibility(View.VISIBLE);

                passwordRequired = true;

                hint = headerReader.getHint();

                Log.d("ImportActivity", "Hint is " + hint);
                TextView hintText = (TextView) passwordLayout.findViewById(R.id.hint);
                if (hint!=null && !hint.equals("")) {
                    hintText.setVisibility(View.VISIBLE);
                    hintText.setText(getResources().getText(R.string.hint) + hint);
                } else {
                    hintText.setVisibility(View.GONE);
                }


                // Scrolling brings the newly shown password box into view; the hint is hidden when
                // empty so a stale hint from an earlier file does not remain.
                scrollToBottom();
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.enter_from_above);

                passwordLayout.setAnimation(anim);




            } else {
                passwordLayout.setVisibility(View.GONE);
                passwordRequired = false;
            }


            errorText.setText("");
        } catch (StreamCorruptedException | ClassNotFoundException ex) {

            ex.printStackTrace();

            errorText.setText(ex.toString());

            passwordLayout.setVisibility(View.GONE);
            passwordRequired = false;
        } catch (IOException e) {
            e.printStackTrace();

            errorText.setText(e.toString());
            passwordLayout.setVisibility(View.GONE);
            passwordRequired = false;
        } finally {
            try {
                headerReader.close();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scroll to bottom of scroll view
     */
    private void scrollToBottom() {

        // Posting defers the scroll until after the next layout pass, when the password box that
        // has just become visible has its size.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

	@Override
	public void onBackPressed() {

		// Once the import is done, Back ends the activity with RESULT_OK just like Next; before
		// that it takes the default action.
		if (stage == 3) {
			switchPage(0,0);
		} else {
			super.onBackPressed();
		}
	}



	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);


		// Only the first result is checked, since only storage read access is requested; an empty
		// result array, such as from an interrupted request, leaves the activity open.
		if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {

			Log.v("ImportActivity","Permission: " + permissions[0]+ "was " + grantResults[0]);
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}

	}

    @Override
    public void requestStoragePermission() {
        // request permissions
        int requestCode = 1;
        // Uses the same request code, 1, as the request in onResume, so the result goes through
        // the same denial check.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }

	@Override
	public void onResume() {
		super.onResume();

		// check if have permission to read external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// don't have permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)) {
				// explain why the permission is needed, show dialog
				ImportExportPermissionDialog dialog = new ImportExportPermissionDialog();

				dialog.show(getSupportFragmentManager(), "importexportpermission");

			} else {
				// Can go right ahead and request the permission.
				int requestCode = 1;
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);

			}
		}
	}

	

}
