/*
 * Checks that every resource under the source res folder has a field in the generated R class
 * whose id resolves back to the same type and name. It collects file resources by folder, plus
 * top-level entries of the values XML files, into a sorted map. Then it looks each one up in R by
 * reflection and compares the framework's name for the id.
 */
package com.telnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.telnevia.gimbal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(GimbalTestRunner.class)
public class ResourcesTest {
	private static final String[][] VALUE_TAGS = {{"string", "string"}, {"color", "color"}, {"dimen", "dimen"},
			{"style", "style"}, {"string-array", "array"}, {"integer-array", "array"}, {"item", "id"}};

	/** Every resource under src/main/res resolves, under R.java's id, to its own type and name. */
	@Test
	public void eachShippedResourceHasItsIdFromRJava() throws Exception {
		// Keys are type/name and values are the R class to look in; duplicates across qualified
		// folders collapse to one key, in sorted order.
		Map<String, String> shipped = new TreeMap<String, String>();
		for (File dir : new File("src/main/res").listFiles()) {
			// Qualifiers are dropped, so drawable-hdpi and drawable both give type drawable.
			String type = dir.getName().split("-")[0];
			for (File f : dir.listFiles()) {
				// Everything from the first dot is cut, so icon.9.png keeps only icon.
				String name = f.getName().replaceFirst("\\..*", "");
				if (!type.equals("values")) {
					shipped.put(type + "/" + name, type);
				} else if (!name.equals("public")) {
					Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
					for (String[] tag : VALUE_TAGS) {
						NodeList nodes = root.getElementsByTagName(tag[0]);
						for (int i = 0; i < nodes.getLength(); i++) {
							Element e = (Element) nodes.item(i);
							// getElementsByTagName also returns nested elements, such as items
							// inside styles or arrays, so only direct children of the root count;
							// an item counts only with type="id", listed under id.
							if (e.getParentNode() == root && (!tag[1].equals("id") || e.getAttribute("type").equals("id"))) {
								shipped.put(tag[1] + "/" + e.getAttribute("name"), tag[1]);
							}
						}
					}
				}
			}
		}
		// A walk that found only a handful of entries fails here rather than passing with little
		// checked.
		assertTrue(shipped.size() > 50);
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (String key : shipped.keySet()) {
			String type = shipped.get(key);
			String name = key.substring(type.length() + 1);
			// R nests one class per type; dots in names, as in style names, become underscores in
			// the field name.
			int id = Class.forName(R.class.getName() + "$" + type).getField(name.replace('.', '_')).getInt(null);
			assertEquals("com.telnevia.gimbal:" + key, res.getResourceName(id));
		}
	}
}
