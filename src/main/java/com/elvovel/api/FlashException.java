package com.elvovel.api;

/**
 * The settings call's flash message: the app is outdated, and the dialog's title, button texts and
 * store link come from the server.
 */
public class FlashException extends Exception
{
	public final String title;
	public final String noButtonText;
	public final String okButtonText;
	public final String link;

	/**
	 * Any field may be null when the server leaves it out; getMessage() returns the title.
	 */
	public FlashException(String title, String noButtonText, String okButtonText, String link)
	{
		super(title);
		this.title = title;
		this.noButtonText = noButtonText;
		this.okButtonText = okButtonText;
		this.link = link;
	}
}
