/*
 * Parses a download descriptor XML stream into an OMADDMedia, looking only at the direct children
 * of the first "media" element. It succeeds only when objectURI, size and at least one type are
 * present, and size parses as a positive long. The result is left in the public media field. After
 * an exception, media is null. After a validation failure, media keeps whatever was filled in so
 * far.
 */
package com.motorola.android.omadownload.util;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OMADDParser {
	/**
	 * After a null stream this still holds the previous call's result, because the method returns
	 * before replacing it.
	 */
	public OMADDMedia media;
	
	public boolean parse(InputStream in ) {
		Log.d("OMADDParser", "Enter parse");
		
		if (in == null) {
			Log.e("OMADDParser", "inputstream is null!");
			return false;
		}
		
		try {
			media = new OMADDMedia();
			// Created here because the OMADDMedia constructor leaves types null and the loop below
			// appends to it.
			media.types = new ArrayList<String>();
			Log.d("OMADDParser", "10");
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// the descriptor comes from the network: do not resolve external entities
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// feature not supported by this parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(in);
			Log.d("OMADDParser", "20");
			
			// If the document has no media element, item(0) is null and this line throws. The
			// outer catch then returns false with media set to null.
			NodeList nl = doc.getElementsByTagName("media").item(0).getChildNodes();
			// A media element with no children ends the parse here, leaving media with its empty
			// defaults.
			if (nl == null || nl.getLength() == 0) {
				Log.e("OMADDParser", "No media node, or media node has no sub node");
				return false;
			}
			Log.d("OMADDParser", "30");
			
			int cnt = nl.getLength();
			Log.d("OMADDParser", "media nodes count:" + cnt);
			Node node = null;
			String name = null;
			String values = null;
			
			Log.d("OMADDParser", "40");
			// Direct children include whitespace text nodes, named "#text"; they match none of the
			// checks below and are skipped.
			for (int i = 0; i < cnt; i++) {
				Log.d("OMADDParser", "50");
				node = nl.item(i);
				name = node.getNodeName();
				Log.d("OMADDParser", "name=" + name);
				
				// Names are matched case-insensitively, and the length()==0 guard means the first
				// non-empty occurrence wins. For example, two objectURI elements with "a" then "b"
				// keep "a". A later duplicate fails the guard, matches no other branch, and is
				// ignored.
				if (name.equalsIgnoreCase("objectURI") && media.objectURI.length() == 0) {
					// The element's whole text; an element with no text gives "".
					node.normalize();
				    values = node.getTextContent();
				    Log.d("OMADDParser", "value=" + values);
				    if (values != null && values.length() > 0) {
				    	media.objectURI = values;
				    }
				    continue;
				}
				
				if (name.equalsIgnoreCase("size") && media.size.length() == 0) {
					node.normalize();
				    values = node.getTextContent();
				    Log.d("OMADDParser", "value=" + values);
				    if (values != null && values.length() > 0) {
				    	media.size = values;
				    }
				    continue;
				}
				
				// Unlike the single-valued fields, type has no guard: every non-empty type element
				// is appended, in document order.
				if (name.equalsIgnoreCase("type")) {
					node.normalize();
				    values = node.getTextContent();
				    Log.d("OMADDParser", "value=" + values);
				    if (values != null && values.length() > 0) {
				    	media.types.add(values);
				    }
					continue;
				}
				
				if (name.equalsIgnoreCase("installNotifyURI") && media.installNotifyURI.length() == 0) {
					node.normalize();
				    values = node.getTextContent();
				    Log.d("OMADDParser", "value=" + values);
				    if (values != null && values.length() > 0) {
				    	media.installNotifyURI = values;
				    }
				    continue;
				}
				
				if (name.equalsIgnoreCase("name") && media.name.length() == 0) {
					node.normalize();
				    values = node.getTextContent();
				    Log.d("OMADDParser", "value=" + values);
				    if (values != null && values.length() > 0) {
				    	media.name = values;
				    }
				    continue;
				}
				
				if (name.equalsIgnoreCase("DDVersion") && media.DDVersion.length() == 0) {
					node.normalize();
				    values = node.getTextContent();
				    Log.d("OMADDParser", "value=" + values);
				    if (values != null && values.length() > 0) {
				    	media.DDVersion = values;
				    }
				    continue;
				}
				
				if (name.equalsIgnoreCase("vendor") && media.vendor.length() == 0) {
					node.normalize();
				    values = node.getTextContent();
				    Log.d("OMADDParser", "value=" + values);
				    if (values != null && values.length() > 0) {
				    	media.vendor = values;
				    }
				    continue;
				}
				
				if (name.equalsIgnoreCase("description") && media.description.length() == 0) {
					node.normalize();
				    values = node.getTextContent();
				    Log.d("OMADDParser", "value=" + values);
				    if (values != null && values.length() > 0) {
				    	media.description = values;
				    }
				    continue;
				}
				
				if (name.equalsIgnoreCase("nextURL") && media.nextURL.length() == 0) {
					node.normalize();
				    values = node.getTextContent();
				    Log.d("OMADDParser", "value=" + values);
				    if (values != null && values.length() > 0) {
				    	media.nextURL = values;
				    }
				    continue;
				}
				
				if (name.equalsIgnoreCase("infoURL") && media.infoURL.length() == 0) {
					node.normalize();
				    values = node.getTextContent();
				    Log.d("OMADDParser", "value=" + values);
				    if (values != null && values.length() > 0) {
				    	media.infoURL = values;
				    }
				    continue;
				}
				
				if (name.equalsIgnoreCase("iconURI") && media.iconURI.length() == 0) {
					node.normalize();
				    values = node.getTextContent();
				    Log.d("OMADDParser", "value=" + values);
				    if (values != null && values.length() > 0) {
				    	media.iconURI = values;
				    }
				    continue;
				}
				
				if (name.equalsIgnoreCase("installParam") && media.installParam.length() == 0) {
					node.normalize();
				    values = node.getTextContent();
				    Log.d("OMADDParser", "value=" + values);
				    if (values != null && values.length() > 0) {
				    	media.installParam = values;
				    }
				    continue;
				}				
			}
			
			Log.d("OMADDParser", "90");
			// These three fields are required; any optional field may stay "".
			if (media.objectURI.length() == 0 || 
				media.size.length() == 0 ||
				media.types.size() == 0) {
				Log.e("OMADDParser", "objectURI, size, or type is missing!");
				return false;
			}
			
			Log.d("OMADDParser", "100");
			if (media.size.length() > 0) {
				try {
					// The text is not trimmed, so "1024" passes but " 1024 " or "1 KB" throws and
					// returns false. Both "0" and "-5" parse but fail the positive check.
					Long l = Long.parseLong(media.size);
					if (l <= 0) {
						Log.d("OMADDParser", "invalid size!");
						return false;
					}
				} catch (Exception e) {
					Log.d("OMADDParser", "invalid size format," + e.getMessage());
					return false;
				}
			}
			
			Log.d("OMADDParser", "Leave parse");
			return true;
		} catch (Exception e) {
			Log.d("OMADDParser", "Exception occured in parse: " + e.getMessage() + e.getStackTrace());
			media = null;
			return false;
		}
	}
}
