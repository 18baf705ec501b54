package br.com.pellevik;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Makes the host behave like a device: AppCompat 23.2.1's TintResources hands the system class loader to
 * DrawableInflater, which under Robolectric is not the sandbox's, so drawables named by class fail to inflate.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {
	@RealObject private DrawableInflater realObject;

	@Implementation
	protected void __constructor__(Resources res, ClassLoader classLoader) {
		Shadow.invokeConstructor(DrawableInflater.class, realObject,
				ClassParameter.from(Resources.class, res),
				ClassParameter.from(ClassLoader.class, DrawableInflater.class.getClassLoader()));
	}
}
