/*
 * Stand-in for the GUI designer's resource manager, which no registry serves.
 * Only getImage(Class, String) is called: it loads the image from the class's
 * resource on the current display and keeps one Image per path.
 */
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static final Map<String, Image> _Images = new HashMap<String, Image>();

	public static Image getImage(Class<?> clazz, String path) {
		Image image = _Images.get(path);
		if (image == null) {
			try (InputStream stream = clazz.getResourceAsStream(path)) {
				image = new Image(Display.getCurrent(), stream);
			} catch (IOException e) {
				throw new SWTException(e.toString());
			}
			_Images.put(path, image);
		}
		return image;
	}
}
