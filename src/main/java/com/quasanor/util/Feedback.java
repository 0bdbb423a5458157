package com.quasanor.util;

/**
 * A kind of feedback the user can tick.
 */
public class Feedback {
	private String title;
	private boolean checked;

	public Feedback(String title, boolean checked) {
		this.title = title;
		this.checked = checked;
	}

	public String getTitle() {
		return title;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
