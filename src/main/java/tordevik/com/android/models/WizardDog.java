/*
 * Extends Dog with an in-memory bitmap picture and carries it through a parcel after all the Dog
 * fields.
 */
package tordevik.com.android.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class WizardDog extends Dog {

	private Bitmap _bm_picture;

	public WizardDog() {
		super();
	}

	public Bitmap get_bm_picture() {
		return _bm_picture;
	}

	public void set_bm_picture(Bitmap _bm_picture) {
		this._bm_picture = _bm_picture;
	}

	public WizardDog(Parcel in) {
		super(in);
		// Read after super(in) has taken Dog's fields, matching writeToParcel, which writes the
		// bitmap after the superclass data.
		_bm_picture = in.readParcelable(Bitmap.class.getClassLoader());

	}

	/**
	 * Its own CREATOR makes unparceling yield a WizardDog with the bitmap.
	 */
	public static final Parcelable.Creator<WizardDog> CREATOR = new Parcelable.Creator<WizardDog>() {
		@Override
		public WizardDog createFromParcel(Parcel source) {
			
			return new WizardDog(source);
		}

		@Override
		public WizardDog[] newArray(int size) {
			
			return new WizardDog[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(_bm_picture, flags);

	}

}
