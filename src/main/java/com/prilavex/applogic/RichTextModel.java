/*
 * Holds one rich-text entry as three plain fields. They are filled either through the setters or
 * by loadWithJSONObject, which overwrites all three at once from a server JSON object.
 */
package com.prilavex.applogic;

import org.json.JSONObject;

/**
 * One entry of a rich text: an optional image (image_id 0 means none) and a text.
 */
public class RichTextModel {
	private int image_id;
	private String image_url;
	private String text;

	public int getImage_id() {
		return image_id;
	}

	public void setImage_id(int image_id) {
		this.image_id = image_id;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** Reads image_id, image_url and text; missing keys give 0 and empty strings. */
	public void loadWithJSONObject(JSONObject obj) {
		// optInt also gives 0 when image_id is present but not a number, so such an entry reads as
		// having no image.
		image_id = obj.optInt("image_id");
		image_url = obj.optString("image_url");
		text = obj.optString("text");
	}
}
