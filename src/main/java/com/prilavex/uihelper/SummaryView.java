/*
 * Shows one summary entry from a RichTextModel: an optional downloaded image and an editable text.
 * loadRichText uses the tag and last-item flag set beforehand, and it hides any part that has no
 * data. It also sends image taps and every text edit to the SummaryClickListener along with this
 * view's tagIndex, so a listener should be set before the user can tap or type.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.RichTextModel;

public class SummaryView extends LinearLayout {
	private RelativeLayout imgContainer;
	private ImageView image;
	private EditText et;
	private int tagIndex = 0;
	private boolean isLastOne = false;
	private SummaryClickListener clickListener = null;
	public SummaryView(Context context) {
		super(context);
		this.initView(context);
	}
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
		
	}
	public void initView(Context context){
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflate.inflate(R.layout.public_summary_view, this, true);
		imgContainer = (RelativeLayout) findViewById(R.id.imgContainer);
		image = (ImageView) findViewById(R.id.img);
		et = (EditText) findViewById(R.id.text);
	}
	public void setTagIndex(int tag){
		this.tagIndex =tag;
	}
	/**
	 * This must be set before loadRichText, because the last entry's text field is hidden whatever
	 * its text is.
	 */
	public void setIsLastOne(boolean isLast){
		this.isLastOne = isLast;
	}
	public void loadRichText(RichTextModel rt){
		// An image id of 0 means there is no image. In that case the whole container is removed
		// from layout, so no empty frame is shown.
		if(rt.getImage_id() == 0)
			imgContainer.setVisibility(View.GONE);
		else{
			imgContainer.setVisibility(View.VISIBLE);
			new DownloadImageTask(image).execute(rt.getImage_url());
		}
		if(AppStripHelper.isNullOrEmpty(rt.getText()) || isLastOne)
			et.setVisibility(View.GONE);
		else{
			et.setVisibility(View.VISIBLE);
			// On a first load, setText runs before the watcher below is added, so the initial text
			// fires no textChanged. Each further call to loadRichText adds another watcher.
			et.setText(rt.getText());
		}
		image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickListener.imageClicked(tagIndex);
			}
		});
		et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The full current text is sent on each edit, so the receiver can simply overwrite
				// its copy for tagIndex.
				clickListener.textChanged(tagIndex, et.getText().toString());
		        
			}
		});
	}

	public void setSummaryClickListener(SummaryClickListener listener){
		this.clickListener = listener;
	}
	public interface SummaryClickListener{
		public void textChanged(int tag, String text);
		public void imageClicked(int tag);
	}

}
