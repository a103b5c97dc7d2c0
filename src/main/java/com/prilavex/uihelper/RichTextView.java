/*
 * A table layout that pairs an editable text field with an image, as one item in a list whose
 * owner reads the public fields directly. Image taps are reported with tagIndex, which the owner
 * sets, through an optional RichTextClickListener. Taps made without a listener are ignored.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.ImageItemModel;

public class RichTextView extends TableLayout {
	public ImageItemModel image;
	public EditText et;
	public ImageView imageView;
	/**
	 * The owner assigns this position, and it is passed back in imageClicked. It defaults to 0
	 * until set.
	 */
	public int tagIndex;
	private RichTextClickListener clickListener = null;

	public RichTextView(Context context) {
		super(context);
		this.initView(context);
	}
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
		
	}
	public void initView(Context context){
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflate.inflate(R.layout.public_richtext_view, this, true);
		// Each view starts with its own empty ImageItemModel for the owner to fill in.
		image = new ImageItemModel();
		et = (EditText) findViewById(R.id.text);
		imageView = (ImageView) findViewById(R.id.image);
		imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickListener!=null){
					Log.d("tag", "tag1" + tagIndex);
					clickListener.imageClicked(tagIndex);
				}
			}
		});
	}
	public void setRichTextClickListener(RichTextClickListener listener){
		this.clickListener = listener;
	}
	public interface RichTextClickListener{
		public void imageClicked(int tag);
	}
}
