/*
 * Classifies received text as a URL, email, phone number or plain text using regular expressions,
 * and picks a matching icon. The icons are decoded into static fields by the constructor. A Util
 * must therefore be built before either getIcon returns anything but null, and a later
 * construction replaces the icons for all callers.
 */
package siir.es.wifiMessages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util
{
	private static Bitmap 		mIconURL;
	private static Bitmap 		mIconText;
	private static Bitmap 		mIconEmail;
	private static Bitmap 		mIconPhone;

	public enum ContentType { URL, TEXT, EMAIL, PHONE }; 

	public Util(Context ctx)
	{
		mIconURL = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_web);
		mIconText = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_text);
		mIconEmail = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_mail);
		mIconPhone = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_phone);
	}

	public boolean checkUrl(String url)
	{
		// Matches text starting with "www" plus any character, "http" or "market:", ignoring case.
		Pattern pattern = Pattern.compile("^www.|^http|^market:", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(url);
		return matcher.find();
	}
	
	public boolean checkMail(String mail)
	{
		Pattern pattern = Pattern.compile("^[\\w\\-]([\\.\\w])*[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(mail);
		return matcher.find();
	}

	public boolean checkPhone(String phone)
	{
		// Allows digits, hyphens and spaces only; the empty string also matches, so it classifies
		// as PHONE.
		Pattern pattern = Pattern.compile("^[0-9- ]*$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(phone);
		return matcher.find();
	}

	public ContentType getType(String text)
	{
		// Checks run in URL, email, phone order, so text matching several patterns gets the first
		// type.
		return this.checkUrl(text)?ContentType.URL:
				this.checkMail(text)?ContentType.EMAIL:
					this.checkPhone(text)?ContentType.PHONE:ContentType.TEXT;
	}
	
	public Bitmap getIcon(String text)
	{
		Bitmap icon;

		if(this.checkUrl(text)){
			Log.d("wifiMessages", "URL = " + text);
			icon = mIconURL;
		}
		else if(this.checkMail(text)){
			Log.d("wifiMessages", "Email = " + text);
			icon = mIconEmail;
		}
		else if(this.checkPhone(text)){
			Log.d("wifiMessages", "Phone = " + text);
			icon = mIconPhone;
		}
		else{
			Log.d("wifiMessages", "Other = " + text);
			icon = mIconText;
		}

		return icon;
	}
	
	public Bitmap getIcon(int type)
	{
		// Codes follow ContentType ordinals: 0 is URL, 2 is EMAIL and 3 is PHONE; 1 and any other
		// value give the text icon.
		return (type==0)?mIconURL:(type==2)?mIconEmail:(type==3)?mIconPhone:mIconText;
	}
}
