/*
 * Walks the user through exporting every stored entry group to one file, across three tab pages
 * driven by showPage: pick the output file, optionally set a password and hint, then write the
 * file and show the outcome. Page state lives in fields (currentTab, password, hint, fullPath,
 * result, errorCode) that onSaveInstanceState stores and onCreate restores, so a recreated
 * activity returns to the same page. The file dialog reports back through onFolderSelected and
 * onFileSelected, which fill fullPath. Write-storage permission is checked on every resume, and a
 * denial finishes the activity with RESULT_CANCELED.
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
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanrario.callmanager.MainActivity;
import com.lanrario.callmanager.R;
import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.location.database.LocationDatabase;
import com.lanrario.callmanager.manageall.ItemTitle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the activity of exporting entries to a file. Basically, you choose the
 * output file first. Then optionally input a password and hint.
 * After all done, show whether export succeed or not.
 */
public class ExportActivity2 extends AppCompatActivity implements ImportExportDialog.Listener, StoragePermissionRequester,
		FileDialogFragment.Listener  {
	
	/**
	 * Index of the visible page, 0 to 2; showPage keeps it equal to the TabHost's current tab.
	 */
	private int currentTab;
	/**
	 * Empty string means no password; a non-empty value is only set when both password fields
	 * match.
	 */
	private String password;
	private String hint;
	private String fullPath;
	protected String directory;
	/**
	 * Null means the export has not run yet, an empty string means it failed, and any other value
	 * is the path written.
	 */
	private String result;
	/**
	 * Text of the IOException from the last failed export, shown under the failure message.
	 */
	private String errorCode;

	private TabHost tabHost;
	private LayoutInflater inflater;
	
	/**
	 * One flag per page so each layout is inflated only once per activity instance; listeners are
	 * still attached on every visit.
	 */
	private boolean[] pageInflated;
	private TextView filePathText;
	private TextView saveToText;
	private FileDialogFragment saveFileDialog;
	
	/**
	 * Reads all titles, then the items for each title's SIM number, so itemsList.get(i) holds the
	 * items of titlesList.get(i); both lists go to the writer in that order.
	 */
	private String exportFile (String password, String hint, String fullPath) throws IOException{
		Log.d("ExportActivity", "Begin Export");
		LocationDatabase database= LocationDatabase.getInstance(this);
		List<ItemTitle> titlesList = database.getTitles();
		
		List<List<LocationItem>> itemsList = new ArrayList<List<LocationItem>>();
		for(ItemTitle title : titlesList){
			itemsList.add(database.getItems(title.getSimNo()));
		}
		
		
		ReadSaveFile.Out out = (new ReadSaveFile(fullPath)).createOut();
		// The password is masked in the log, but the hint is written in plain text.
		Log.d("ExportActivity", "Password = [hidden] , "
					+ "\tHint= "+ hint);
		out.save(password, hint,titlesList, itemsList);
		return out.getPath();
		
	}
	
	/**
	 * The third page, used for showing whether the export succeed or not.
	 */
	private void showResultPage ( ViewGroup third_layout){
		third_layout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_right_full));
		// Inflating again would add a second copy of the page into the same container.
		if(!pageInflated[2]){
			inflater.inflate(R.layout.fragment_export3, third_layout);
			pageInflated[2] = true;
		}
		
		final TextView resultText = (TextView) third_layout.findViewById(R.id.instruction);
		final Button nextButton = (Button) third_layout.findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// showPage(0, 0) finishes the activity, so this button ends the flow after a
				// successful export.
				showPage(0, 0);
			}
		});
		final Button cancelButton = (Button) third_layout.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A failed export runs again when the result page is reached next time.
				result = null;
				// Goes back to the first page so another file can be chosen.
				showPage(2, 0);
				
			}
		});
		
		//write to file in UI thread
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The null check stops a second write to the same file when the page is shown
				// again, e.g. after rotation restores a saved result.
				if(result==null){
					try {
						result = exportFile(password, hint, fullPath);
					} catch (IOException e) {
						e.printStackTrace();
						errorCode = e.toString();
						result = "";
					}
				}
				// The empty string set in the catch block is the failure marker.
				if(result.equals(""))
					resultText.setText(getResources().getString(R.string.failexport)+"\n"+errorCode);

				else{
					resultText.setText(getResources().getString(R.string.savedto)+"\n"+result);
					// After success only the button that finishes the activity stays visible.
					cancelButton.setVisibility(View.GONE);
					nextButton.setVisibility(View.VISIBLE);
				}
			}
		});
			
	}
	
	
	
	private void showFileDialog(TextView textView, TextView errorText){
		
		
		// Starts from the last chosen path: for "/sdcard/a/b.cfm" the parent is "/sdcard/a" and
		// the name is the part after the parent plus one slash, "b.cfm".
		String startPath = "";
		String fileName = "Sim_Entries.cfm";
		if(fullPath != null && !fullPath.equals("")){
			File file = new File(fullPath);
			startPath = file.getParent();
			if(startPath==null) startPath="";
			
			fileName= fullPath.substring(startPath.length()+1);
			
		}

		// mode 1: save dialog
		saveFileDialog = FileDialogFragment.newInstance(1, 
				fileName, startPath);
		// The chosen folder and file come back through onFolderSelected and onFileSelected.
		saveFileDialog.show(getSupportFragmentManager(),"export");

	}

	/**
	 * Second page, used for input password and hint before output file.
	 */
	private void showPasswordPage( ViewGroup second_layout){
		second_layout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_right_full));
		if(!pageInflated[1]){
			inflater.inflate(R.layout.fragment_export2, second_layout);
			pageInflated[1] = true;
		}
		final RelativeLayout passwordLayout = (RelativeLayout) second_layout.findViewById(R.id.password_layout);
		final CheckBox checkBox = (CheckBox) second_layout.findViewById(R.id.checkbox);
		// The checkbox only shows or hides the password fields; the Next button reads its state to
		// decide whether a password is used.
		checkBox.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if(isChecked){
									passwordLayout.setVisibility(View.VISIBLE);
								}else{
									passwordLayout.setVisibility(View.GONE);
								}
							}
						});
		final TextView errorText = (TextView) second_layout.findViewById(R.id.error_text);
		final EditText passwordEdit = (EditText) second_layout.findViewById(R.id.password);
		final EditText password2Edit = (EditText) second_layout.findViewById(R.id.password2);
		final EditText hintEdit = (EditText) second_layout.findViewById(R.id.hint);
		
		TextWatcher passwordWatcher = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Runs after each edit to either field, leaving password empty unless both fields
				// hold the same non-empty text; e.g. "abc" and "ab" give a mismatch error and "".
				String password1 = passwordEdit.getText().toString();
				String password2 = password2Edit.getText().toString();
				if(password1.equals("")){
					errorText.setText(getString(R.string.password_blank));
					password="";
				}
				else if(!password1.equals(password2)){
					errorText.setText(getString(R.string.password_notmatch));
					password="";
				}
				else{
					password= password1;
					// The hint is captured here only when the passwords match; Next reads it again
					// because edits to the hint alone do not fire this watcher.
					hint = hintEdit.getText().toString();
					errorText.setText("");
				}
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		};
		
		passwordEdit.addTextChangedListener(passwordWatcher);
		password2Edit.addTextChangedListener(passwordWatcher);
		
	
		Button nextButton = (Button) second_layout.findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With protection on, the fields must match and the watcher must have stored a
				// non-empty password before moving to the result page.
				if(checkBox.isChecked()){
					String password = passwordEdit.getText().toString();
					String password2 = password2Edit.getText().toString();
					// A mismatch is checked first so its message wins over the blank-password
					// message.
					if(!password.equals(password2)){
						errorText.setText(getString(R.string.password_notmatch));
					}
					else if(ExportActivity2.this.password.equals(""))
						errorText.setText(getString(R.string.password_blank));
					else{
						hint = hintEdit.getText().toString();
						showPage(1, 2);
					}
				}
				else {
					// no password protection chosen
					ExportActivity2.this.password = "";
					hint = "";
					showPage(1, 2);
				}
			}
		});
		
		Button cancelButton = (Button) second_layout.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel goes back to the file page instead of closing the activity.
				showPage(1, 0);
				
			}
		});
		
		saveToText = (TextView) second_layout.findViewById(R.id.save_to);
		// Shows the target path chosen on the first page.
		saveToText.setText(getResources().getString(R.string.save_to)+fullPath);
		
	}
	
	
	

	
	/**
	 * First page, used for choosing the output file.
	 */
	private void showDirectoryPage(ViewGroup first_layout){
		
		if(!pageInflated[0]){
			inflater.inflate(R.layout.fragment_export1, first_layout);
			pageInflated[0] = true;
		}

		Button selectDirectoryButton = (Button) first_layout.findViewById(R.id.selectDirectory);
		// Kept in a field because onFileSelected writes the chosen path into it.
		filePathText = (TextView) first_layout.findViewById(R.id.filePath);
		final TextView errorText = (TextView) first_layout.findViewById(R.id.error_text);

		selectDirectoryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFileDialog(filePathText, errorText);
			}
		});
		
		
		Button nextButton = (Button) first_layout.findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The password page can only be reached once a file has been chosen.
				if ( fullPath==null || fullPath.equals(""))
					errorText.setText(getResources().getString(R.string.choose_output));
				else showPage(0, 1);
			}
		});
		
		Button cancelButton = (Button) first_layout.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel on the first page closes the activity.
				showPage(0, 0);
				
			}
		});
		
		filePathText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Fires whenever the path text changes, from a dialog selection or a restored
				// path, and warns if the file already exists and would be overwritten.
				File file = new File(fullPath);
				if(file.exists())
					errorText.setText(getResources().getString(R.string.overwrite));
				else errorText.setText("");
				
			}
		});
		
		// Setting the saved path here also fires the watcher above, so the overwrite warning
		// returns after recreation.
		if(fullPath != null && !fullPath.equals("")){
			
			filePathText.setText(fullPath);
		}
		
	}
	
	/**
	 * fromTab only matters for the pair (0, 0), which closes the activity; otherwise the target
	 * page is built, then the tab is switched and recorded.
	 */
	public void showPage(int fromTab, int nextTab){
		if(fromTab==0&&nextTab==0){
			this.finish();
			return;
		}
		
		if(nextTab==0){
			ViewGroup first_layout = (ViewGroup) findViewById(R.id.layout1);
			showDirectoryPage(first_layout);
		}
		else if(nextTab==1){
			ViewGroup second_layout = (ViewGroup) findViewById(R.id.layout2);
			showPasswordPage(second_layout);
		}
		else if(nextTab==2){
			ViewGroup third_layout = (ViewGroup) findViewById(R.id.layout3);
			showResultPage(third_layout);

		}
		tabHost.setCurrentTab(nextTab);
		currentTab = nextTab;
		
	}


	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Applied before setContentView so the layouts load with the chosen language.
		MainActivity.applyLanguage(this);

		getSupportActionBar().hide();
		setContentView(R.layout.activity_export);
		// A null bundle means a fresh start; otherwise every field saved in onSaveInstanceState is
		// read back under the same keys.
		if (bundle == null) {
			currentTab =0;
			password = "";
			hint = "";
			fullPath = null;
			directory = null;
			result= null;
			errorCode = null;
		} else {
			currentTab = bundle.getInt("ctab");
			password = bundle.getString("passes");
			hint = bundle.getString("hints");
			fullPath = bundle.getString("fullpath");
			directory = bundle.getString("dir");
			result = bundle.getString("result");
			errorCode = bundle.getString("errorcode");
			// Keeps a reference to a still-open save dialog so onFolderSelected can reach it.
			saveFileDialog = (FileDialogFragment) getSupportFragmentManager().getFragment(bundle,"sfdialog");
		}
		
		// Not restored from the bundle, because a recreated activity has a new view hierarchy that
		// must be inflated again.
		pageInflated = new boolean[3];
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added when the TabHost is not hosted by a TabActivity.
		tabHost.setup();
		
		TabHost.TabSpec spec1 = tabHost.newTabSpec("tab1");
		spec1.setIndicator("1");
		spec1.setContent(R.id.layout1);
		tabHost.addTab(spec1);

		TabHost.TabSpec spec2 = tabHost.newTabSpec("tab2");
		spec2.setIndicator("2");
		spec2.setContent(R.id.layout2);
		tabHost.addTab(spec2);
		
		TabHost.TabSpec spec3 = tabHost.newTabSpec("tab3");
		spec3.setIndicator("3");
		spec3.setContent(R.id.layout3);
		tabHost.addTab(spec3);
		
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// -1 as the source tab keeps this call from matching the (0, 0) close case, even when
		// currentTab is 0.
		showPage(-1, currentTab);

		// Tabs cannot be tapped; pages change only through the buttons.
		tabHost.getTabWidget().setEnabled(false);

		// Ads are shown unless the "ads" preference has been turned off; the default is true.
		boolean adEnable = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ads", true);

		if(adEnable) {
			MainActivity.showAdBanner(this);
		}


	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is looked at, since just one permission is requested. A denial
		// cancels the whole export; an interrupted request has no results and is asked again on resume.
		if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
			
			// Logs the denied permission and its result code before closing.
			Log.v("ExportActivity", "Permission: "+permissions[0]+ "was "+grantResults[0]);
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Checked on every resume, so the user is asked again after returning from settings or an
		// interrupted request.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED){
			if (ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// When a rationale should be shown, the dialog explains the need first instead of
				// requesting directly.
				new ImportExportPermissionDialog().show(getSupportFragmentManager(), "importexportpermission");
			}else{
				// No Explanation Needed
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						1);
			}
		}
	}
	@Override
	public void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
		bundle.putInt("ctab", currentTab);
		bundle.putString("passes", password);
		bundle.putString("hints", hint);
		bundle.putString("dir", directory);
		bundle.putString("fullpath", fullPath);
		bundle.putString("result", result);
		bundle.putString("errorcode", errorCode);
		// Only a dialog still reporting to this activity is saved, so a stale fragment is not
		// restored.
		if(saveFileDialog!=null && saveFileDialog.getListener()==this)
			getSupportFragmentManager().putFragment(bundle,"sfdialog", saveFileDialog);
	}
	@Override
	public void onFolderSelected(String path) {
		// Passes the chosen folder back into the open dialog.
		saveFileDialog.setFolder(path);
	}


	@Override
	public void onFileSelected(String directory, String filename) {
		// Joins with "/": "/sdcard/Download" and "b.cfm" give "/sdcard/Download/b.cfm".
		fullPath = directory+"/"+filename;
		this.directory = directory;
		// Setting the text triggers the overwrite check on the first page.
		filePathText.setText(fullPath);
	}

	@Override
	public void requestStoragePermission() {
		// Uses the same request code, 1, as onResume, so the answer reaches
		// onRequestPermissionsResult the same way.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
	}



}
