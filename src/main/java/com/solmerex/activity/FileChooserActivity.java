/*
 * Browses folders starting at the app's home folder and hands one choice back to its caller
 * through setResult before finishing. The dir field, the files list and the adapter's rows are
 * state shared by show() and both click listeners. show() refills them for one folder. A row tap
 * either calls show() again for a folder or returns a file's path. The OK button returns whatever
 * folder show() recorded last.
 */
package com.solmerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.solmerex.Common;
import com.solmerex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a folder's sub-folders and .wm files. With the extra type "load" a tap on a file returns
 * its path; with "saveas" the name field and button return the folder shown and the file name.
 */
public class FileChooserActivity extends Activity {

    /**
     * The folder currently listed; the OK button returns it, so it is always the last folder
     * passed to show().
     */
    private File dir;
    /**
     * Runs parallel to the adapter's rows, so row i of the list view is files.get(i) and both must
     * be filled in the same order.
     */
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText txt_file_name;

    @Override
    protected void onCreate(Bundle inst) {
        super.onCreate(inst);
        setContentView(R.layout.activity_file_chooser);
        txt_file_name = findViewById(R.id.file_name);
        Button btn_ok = findViewById(R.id.btn_ok);
        // Any type other than "saveas", a missing extra included, hides the name field and its
        // button.
        if (!"saveas".equals(getIntent().getStringExtra("type"))) {
            txt_file_name.setVisibility(View.GONE);
            btn_ok.setVisibility(View.GONE);
        }
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = txt_file_name.getText().toString().trim();
                // A blank name leaves the chooser open with nothing returned.
                if (name.isEmpty()) return;
                // "mine" becomes "mine.wm", while "mine.wm" is kept as it is.
                if (!name.endsWith(".wm")) name += ".wm";
                Intent data = new Intent();
                data.putExtra(MainActivity.EXTRA_FILE_CHOOSER, dir.getPath());
                data.putExtra("fileName", name);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.file_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = files.get(position);
                if (f.isDirectory()) {
                    // The ".." row and sub-folders both land here, so the same activity relists in
                    // place instead of starting another one.
                    show(f);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(MainActivity.EXTRA_FILE_CHOOSER, f.getPath()));
                    finish();
                }
            }
        });
        // getHomePath creates the home folder if it is absent, so the first listing has a folder
        // to read.
        show(new File(Common.getHomePath()));
    }

    // list the folder: parent first, then sub-folders and .wm files by name
    private void show(File folder) {
        dir = folder;
        files.clear();
        adapter.clear();
        // At the filesystem root getParentFile is null, so no ".." row is offered.
        if (folder.getParentFile() != null) {
            files.add(folder.getParentFile());
            adapter.add("..");
        }
        File[] children = folder.listFiles();
        // listFiles gives null for an unreadable folder or an I/O error; the list then holds only
        // the ".." row.
        if (children == null) children = new File[0];
        // File compares whole path names, and here they share one parent, so the rows come out
        // ordered by name.
        Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory() || f.getName().endsWith(".wm")) {
                files.add(f);
                // Folders get a trailing "/" to tell them apart from files; the tests tap rows by
                // this label.
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
    }
}
