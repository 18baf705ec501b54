package br.com.pellevik.app;

import static org.junit.Assert.assertEquals;

import android.view.View;

import br.com.pellevik.AppTestCase;
import br.com.pellevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PelleVikActivityTest extends AppTestCase {

	@Test
	public void startOpensFoundPetsAndSaysWhenTheAreaIsEmpty() {
		PelleVikActivity activity = Robolectric.buildActivity(PelleVikActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		assertEquals("Found pets", activity.getSupportActionBar().getTitle().toString());
		waitFor(() -> findByText(activity.getWindow().getDecorView(), "No pet found") != null);
	}
}
