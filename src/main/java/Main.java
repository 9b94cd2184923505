/*
 * Builds a compiled-help project from a folder of HTML pages. It writes a project file, a contents
 * tree and a keyword index into the output directory, then copies every input file there and
 * rewrites the HTML pages on the way. The constructor opens the three writers, runs go and closes
 * them. The contents tree follows index.htm or index.html pages from folder to subfolder. The
 * index is gathered from DT links on index-N.html and index-all.html pages into temporary files,
 * one per title bucket, which are then read back, grouped by kind and written in sorted order,
 * with method entries nested by class inheritance found through reflection.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class Main {
	
	private final String shortName;
	private final String title;
	private final File inputDir;
	private final File outputDir;
	/**
	 * Passed unchanged to Decoder.decode whenever a page is read as text.
	 */
	private final String encodings;
	/**
	 * Project writer; its [FILES] section gets the root page and then each index page path as
	 * buildIndex finds it.
	 */
	private final PrintWriter help;
	private final PrintWriter index;
	private final PrintWriter toc;

	public Main(String shortName, String title, File inputDir, File outputDir, String encodings) throws Exception {
		this.shortName = shortName;
		this.title = title;
		this.inputDir = inputDir;
		this.outputDir = outputDir;
		this.encodings = encodings;
		
		// setup
		outputDir.mkdirs();
		// All three writers must be open before go runs, since go writes to each of them; they are
		// closed only after go returns.
		help = new PrintWriter(new FileWriter(new File(outputDir, "winhelp.hhp")));
		index = new PrintWriter(new FileWriter(new File(outputDir, "index.hhk")));
		toc = new PrintWriter(new FileWriter(new File(outputDir, "toc.hhc")));
		
		// run
		go();
		
		// cleanup
		help.close();
		index.close();
		toc.close();
	}
	
	private void go() throws Exception {
		
		// write hhp file
		help.println("[OPTIONS]");
		help.println("Compiled file=" + shortName + ".chm");
		help.println("Contents file=toc.hhc");
		help.println("Default Window=Main");
		help.println("Default topic=index.html");
		help.println("Full-text search=Yes");
		help.println("Index file=index.hhk");
		help.println("Title=" + title);
		help.println();
		help.println("[WINDOWS]");
		// The window is named Main to match "Default Window" above; the title is escaped because
		// it sits inside the window definition.
		help.println("Main=\"" + toHTML(title) + "\",\"toc.hhc\",\"index.hhk\",\"index.html\",,,,,,0x63520,,0x385e,,,,,,,,0");
		help.println();
		help.println("[FILES]");
		
		// write toc file
		toc.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">");
		toc.println("<HTML>");
		toc.println("<HEAD>");
		toc.println("<!-- Sitemap 1.0 -->");
		toc.println("</HEAD><BODY>");		
		toc.println("<OBJECT type=\"text/site properties\">");
		toc.println("<param name=\"ImageType\" value=\"Folder\">");
		toc.println("</OBJECT>");
		
		File indexFile = new File(inputDir, "index.htm");
		// index.htm wins over index.html; if neither exists the contents tree has no entries and
		// [FILES] gets no root page.
		if (! indexFile.exists()) indexFile = new File(inputDir, "index.html");
		if (indexFile.exists()) {
			
			// explore tree recursively
			toc.println("<UL>");
			// The root page sits directly in inputDir, so its bare name is already the relative
			// path.
			help.println(toHTML(indexFile.getName()));
			buildTOC(indexFile);
			toc.println("</UL>");
		}
		toc.println("</BODY></HTML>");

		// write index file
		index.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">");
		index.println("<HTML>");
		index.println("<HEAD>");
		index.println("<!-- Sitemap 1.0 -->");
		index.println("</HEAD><BODY>");
		
		{
			index.println("<UL>");

			// keep the index in temporary files, one per first letter
			Map<String, File> firstCharToTemporaryFile = new TreeMap<>();

			// without too many stream handles
			Map<String, DataOutputStream> firstCharToTemporaryFileStream = new LinkedHashMap<String, DataOutputStream>() {
				// LinkedHashMap calls this after each put. Order is insertion order, so once 11
				// streams are open the earliest-opened one is closed and dropped even if it was
				// used recently; pickIndexes later reopens that bucket in append mode.
				protected boolean removeEldestEntry(Map.Entry<String, DataOutputStream> eldest) {
					if (size() > 10) {
						OutputStream stream = eldest.getValue();
						try { stream.close(); } catch (IOException x) {} 
						return true;
					}
					return false;
				}
			};

			// All records must be written and all streams closed before any bucket is read back.
			buildIndex(firstCharToTemporaryFile, firstCharToTemporaryFileStream, inputDir);

			// close remaining stream handles
			for (DataOutputStream stream : firstCharToTemporaryFileStream.values()) {
				// Closing flushes each buffered stream, so the reads below see every record.
				stream.close();
			}
			
			// Buckets come out in key order, e.g. "G" before "GETN" before "H", so a title such as
			// GZIP from bucket G is written before getName from bucket GETN.
			for (File temporaryFile : firstCharToTemporaryFile.values()) {
				Map<String, SortedSet<String>> map = new TreeMap<>();
				// read
				DataInputStream dis = new DataInputStream(
						new BufferedInputStream(new FileInputStream(temporaryFile)));
				try {
					// Each record is two writeUTF strings, a title then "dir;link"; the loop only
					// ends when readUTF hits end of file.
					for (;;) {
						String key = dis.readUTF();
						String value = dis.readUTF();
						SortedSet<String> values = map.get(key);
						if (values == null) {
							values = new TreeSet<>();
							map.put(key, values);
						}
						values.add(value);
					}
				} catch (EOFException x) {
					dis.close();
					for (Map.Entry<String, SortedSet<String>> entry : map.entrySet()) {
						outputIndex(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		index.println("</UL>");
		index.println("</BODY></HTML>");
		
		// copy contents
		copyFiles(0, inputDir, outputDir);
	}
		
	/**
	 * Writes one contents entry for the page, then looks for an index page in each subfolder of
	 * the page's folder and recurses into it. The Local value is the path relative to inputDir:
	 * with inputDir "docs" and "docs/api/index.html" it is "api/index.html". The nested UL opens
	 * only when the first child page is found, and a subfolder without an index page is skipped
	 * along with all folders below it.
	 */
	private void buildTOC(File indexFile) throws Exception {
		
		if (indexFile.exists()) {
			toc.println("<LI><OBJECT type=\"text/sitemap\">");
			toc.println("  <param name=\"Name\" value=\"" + getTitle(indexFile) + "\">");
			toc.println("  <param name=\"Local\" value=\"" + toHTML(indexFile.toString().substring(inputDir.toString().length() + 1)) + "\">");
		    toc.println("</OBJECT>");
		}

		boolean hasChild = false;
		File[] files = indexFile.getParentFile().listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i ++) if (files[i].isDirectory()) {
				
				// explore index.htm and index.html for each subfolder
				File file = new File(files[i], "index.htm");
				if (! file.exists()) file = new File(files[i], "index.html");
				if (file.exists()) {
					if (! hasChild) {
						toc.println("<UL>");
						hasChild = true;
					}
					
					// recursive call
					buildTOC(file);
				}
			}
			if (hasChild) toc.println("</UL>");
		}
	}

	/** Ad-hoc TITLE tag matcher */
	private final Pattern TITLE_PATTERN = Pattern.compile("<TITLE>(([^<]|[\n\r])*)</TITLE>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	/**
	 * Returns "" when the page has no matching title, which leaves the contents entry with an
	 * empty Name.
	 */
	private String getTitle(File file) throws Exception {
		Matcher m = TITLE_PATTERN.matcher(Decoder.decode(file, encodings));
		if (m.find()) return m.group(1).trim();
		return "";
	}

	/**
	 * Kinds returned by getType, used by outputIndex to sort each title's links.
	 */
	private static final int TYPE = 0;
	private static final int CONSTRUCTOR = 1;
	private static final int METHOD = 2;
	private static final int FIELD = 3;

	/**
	 * Scans one folder: first its own index pages, then its subfolders. parseInt accepts signed
	 * numbers, so "index-12.html" and "index--3.html" both qualify, while "index-files.html" does
	 * not. Each qualifying page is added to [FILES] by its path relative to inputDir.
	 */
	private void buildIndex(Map<String, File> firstCharToTemporaryFile, Map<String, DataOutputStream> firstCharToTemporaryFileStream, File dir) throws Exception {
		
		File[] files = dir.listFiles();
		if (files != null) {
			
			// only read index-XXX.html files of this directory
			for (int i = 0; i < files.length; i ++) if (files[i].isFile()) {
				
				String name = files[i].getName();
				final String head = "index-";
				final String tail = ".html";
				if (name.startsWith(head) && name.endsWith(tail)) {
					System.out.println("indexing " + files[i]);

					// get XXX of index-XXX.html
					String mid = name.substring(head.length(), name.length() - tail.length());

					// check if it's a number or "all"
					boolean hit;
					try {
						Integer.parseInt(mid);
						hit = true;
					} catch (NumberFormatException x) {
						hit = mid.equals("all");
					}
					if (hit) {
						help.println(toHTML(files[i].toString().substring(inputDir.toString().length() + 1)));
						
						// do read the index-XXX.html file
						buildIndexFromFile(firstCharToTemporaryFile, firstCharToTemporaryFileStream, files[i]);
					}
				}
			}
			
			// recursive call for the subdirectories
			for (int i = 0; i < files.length; i ++) {
				if (files[i].isDirectory()) buildIndex(firstCharToTemporaryFile, firstCharToTemporaryFileStream, files[i]);
			}
		}
	}
	
	/**
	 * Parses the whole page with the Swing HTML kit and walks every root element for DT entries.
	 */
	private void buildIndexFromFile(Map<String, File> firstCharToTemporaryFile, Map<String, DataOutputStream> firstCharToTemporaryFileStream, File file) throws Exception {
		
		Document doc = getHTMLDocument(file);
		Element[] elements = doc.getRootElements();
		for (int i = 0; i < elements.length; i ++) {
			pickIndexes(firstCharToTemporaryFile, firstCharToTemporaryFileStream, file, elements[i]);
		}
	}

	/**
	 * Depth-first walk in which each DT element yields at most one record and is not descended
	 * into. The record value is the page's folder, with backslashes turned into slashes, then ';'
	 * and the href, e.g. "docs/index-files;../java/lang/String.html#length()". Later code splits
	 * it at the first ';'.
	 */
	private void pickIndexes(Map<String, File> firstCharToTemporaryFile, Map<String, DataOutputStream> firstCharToTemporaryFileStream, File file, Element element) throws IOException, BadLocationException {
		
		if (element.isLeaf()) return;

		int count = element.getElementCount();
		for (int j = 0; j < count; j ++) {

			Element e = element.getElement(j);

			HTML.Tag tag = HTML.getTag(e.getName());
			if (tag == HTML.Tag.DT) {

				// get <DT> link without reading it
				String link = pickIndex(e);
				getType(link);
				
				String title = getTitle(link);
				if (title != null && title.length() > 0) {
					
					// Bucket key from the uppercased title: "getName" gives "GETN", "setup" gives
					// "SETU", "Object" gives "O"; Math.min keeps short titles such as "GET" from
					// overflowing.
					final String titleIgnoreCase = title.toUpperCase();
					String index;
					if (titleIgnoreCase.startsWith("SET") || titleIgnoreCase.startsWith("GET")) {
						index = titleIgnoreCase.substring(0, Math.min(4, titleIgnoreCase.length()));
					} else {
						// index from the first 1 letter
						index = titleIgnoreCase.substring(0, Math.min(1, titleIgnoreCase.length()));
					}
					
					File temporaryFile = firstCharToTemporaryFile.get(index);
					
					if (temporaryFile == null) {
						// Created once per bucket and kept until the JVM exits; the map is kept
						// for the whole run, so a reopened stream finds the same file.
						temporaryFile = File.createTempFile("html2winhelp-", "." + index);
						temporaryFile.deleteOnExit();
						firstCharToTemporaryFile.put(index, temporaryFile);
					}
					
					DataOutputStream stream = firstCharToTemporaryFileStream.get(index);
					if (stream == null) {
						// open write stream
						stream = new DataOutputStream(new BufferedOutputStream(
								new FileOutputStream(temporaryFile, true)));
						firstCharToTemporaryFileStream.put(index, stream);
					}
					
					// write
					stream.writeUTF(title);
					stream.writeUTF(file.getParent().toString().replace('\\', '/') + ";" + link);
				}

			} else {

				pickIndexes(firstCharToTemporaryFile, firstCharToTemporaryFileStream, file, e);
			}
		}
	}

	/**
	 * Returns the href of the first child whose attributes hold an A tag set, which is how the
	 * Swing kit stores anchor attributes on content; returns null if no child has one.
	 */
	private String pickIndex(Element element) throws IOException, BadLocationException {

		int count = element.getElementCount();
		for (int j = 0; j < count; j ++) {

			Element e = element.getElement(j);
			AttributeSet attrSet = (AttributeSet) e.getAttributes().getAttribute(HTML.Tag.A);
			if (attrSet != null) {
				return (String) attrSet.getAttribute(HTML.Attribute.HREF);
			}
		}
		return null;
    }
	
	/**
	 * Without '#', takes the name between the last '.' and the '.' or '/' before it:
	 * "../java/lang/String.html" gives "String", "Map.Entry.html" gives "Entry". With '#', takes
	 * the member name up to '(': "String.html#length()" gives "length", since the last '.' before
	 * '(' lies before '#'. A bare field anchor gives the text after '#'. Returns null when there
	 * is no '.' and no '#'.
	 */
	private String getTitle(String link) {
		
		int index = link.indexOf('#');
		if (index < 0) {
			
			int i = link.lastIndexOf('.');
			if (i >= 0) {
				int j = Math.max(link.lastIndexOf('.', i - 1), link.lastIndexOf('/', i - 1));
				return link.substring(j + 1, i);
			}
			
		} else {
			int j = link.indexOf('(', index + 1);
			if (j < 0) return link.substring(index + 1);
			int k = Math.max(index, link.lastIndexOf('.', j));
			return link.substring(k + 1, j);
		}
		
		return null;
	}
	
	/**
	 * Drops the anchor and extension, skips leading "../" or "./" steps, then turns dots (nested
	 * names) into '$' and slashes into dots. "../java/util/Map.Entry.html#getKey()" becomes
	 * "java/util/Map.Entry", then "java.util.Map$Entry", which is the form Class.forName and
	 * Class.getName use.
	 */
	private String getInternalClassName(String link) {
		
		int i = link.indexOf('#');
		if (i < 0) i = link.length();
		i = link.lastIndexOf('.', i);
		int j = 0;
		while (j < i) {
			char ch = link.charAt(j);
			if (ch == '.') {
				int k = link.indexOf('/', j);
				if (k >= 0 && k + 1 < i) {
					j = k + 1;
					continue;
				}
			}
			break;
		}
		return link.substring(j, i).replace('.', '$').replace('/', '.');
	}
	
	private String getCanonicalClassName(String link) {
		return getInternalClassName(link).replace('$', '.');
	}

	/**
	 * Last dotted part of the canonical name: "java.util.Map.Entry" gives "Entry".
	 */
	private String getClassName(String link) {
		String canonicalName = getCanonicalClassName(link);
		int index = canonicalName.lastIndexOf('.');
		return canonicalName.substring(index + 1);
	}
	
	/**
	 * No '#' means a type, and '#' without '(' means a field. A name before '(' with no dot that
	 * differs from the simple class name is a method, e.g. "String.html#length()". Otherwise it is
	 * a constructor, e.g. "String.html#String(char[])" or "Map.Entry.html#Map.Entry()".
	 */
	private int getType(String link) {
		
		int index = link.indexOf('#');
		if (index < 0) return TYPE;
		
		int j = link.indexOf('(', index + 1);
		if (j < 0) return FIELD;
		
		String name = link.substring(index + 1, j);
		if (name.indexOf('.') < 0 && ! name.equals(getClassName(link))) return METHOD;
		
		return CONSTRUCTOR;
	}
	
	private boolean isNestedType(String link) {
		
		int index = link.indexOf('#');
		if (index >= 0) link = link.substring(0, index);
		index = link.lastIndexOf('.');
		if (index >= 0) link = link.substring(0, index);
		link = link.substring(link.lastIndexOf('/') + 1);
		index = link.lastIndexOf('.');
		return index >= 0;
	}
	
	/**
	 * Items are "dir;link" strings that share one title. Methods are keyed first by their
	 * parameter list reduced to simple type names, then by the full anchor. Constructors are only
	 * written beneath a type entry of their own class, and each is removed from the set once
	 * printed.
	 */
	private void outputIndex(String title, Collection<String> items) {
		
		Set<String> types = new TreeSet<>();
		Set<String> constructors = new TreeSet<>();
		Map<String, Map<String, Set<String>>> methods = new TreeMap<>();
		Set<String> fields = new TreeSet<>();
		for (String link : items) {
			
			int type = getType(link.substring(link.indexOf(';') + 1));
			switch (type) {
			case TYPE:
				types.add(link);
				break;
			case CONSTRUCTOR:
				constructors.add(link);
				break;
			case METHOD:
				// For "#indexOf(java.lang.String)", key is "indexOf(java.lang.String)" and
				// compactKey is "(String)".
				String key = link.substring(link.indexOf('#') + 1);
				// remove parameter names
				String compactKey = toSimpleName(key.substring(key.indexOf('(')));
				Map<String, Set<String>> map = methods.get(compactKey);
				if (map == null) {
					map = new TreeMap<>();
					methods.put(compactKey, map);
				}
				Set<String> set = map.get(key);
				if (set == null) {
					set = new TreeSet<>();
					map.put(key, set);
				}
				set.add(link);
				break;
			case FIELD:
				fields.add(link);
				break;
			default:
				assert false;
			}
		}

		for (String link : types) {

			String canonicalName = getCanonicalClassName(link.substring(link.indexOf(';') + 1));
			
			// The class name is added only when the title has more than one type or field link,
			// e.g. two classes with the same simple name.
			if (types.size() + fields.size() > 1) {
				outputIndex(title + " - " + canonicalName, link);
			} else {
				outputIndex(title, link);
			}

			// constructors
			if (! constructors.isEmpty()) {
				index.println("<UL>");
				Map<String, Set<String>> compaction = new TreeMap<>();
				for (Iterator<String> it = constructors.iterator(); it.hasNext(); ) {
					String constructor = it.next();
					if (getCanonicalClassName(constructor.substring(constructor.indexOf(';') + 1)).equals(canonicalName)) {
						it.remove();
						String key = constructor.substring(constructor.indexOf('#') + 1);
						// remove parameter names
						String compactKey = toSimpleName(key.substring(key.indexOf('(')));
						Set<String> set = compaction.get(compactKey);
						if (set == null) {
							set = new TreeSet<>();
							compaction.put(compactKey, set);
						}
						set.add(constructor);
					}
				}
				for (Map.Entry<String, Set<String>> entry : compaction.entrySet()) {
					String key = entry.getKey();
					Set<String> values = entry.getValue();
					for (String constructor : values) {
						// When the same simple parameter list comes from several constructors,
						// each is shown with its full list instead, e.g. "(java.util.Date)" and
						// "(java.sql.Date)" rather than two "(Date)".
						if (values.size() > 1) {
							key = constructor.substring(constructor.indexOf('#') + 1);
							key = key.substring(key.indexOf('('));
						}
						outputIndex(key, constructor);
					}
				}
				index.println("</UL>");
			}
		}
		//methods
		for (Map<String, Set<String>> map : methods.values()) {
			for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
				
				String key = entry.getKey();
				Set<String> set = entry.getValue();
				
				// With one full anchor in the group, the label drops packages,
				// "indexOf(java.lang.String)" becoming "indexOf(String)"; otherwise the full
				// anchor stays so the labels remain distinct.
				if (map.size() <= 1) {
					// no parameter names
					key = key.substring(0, key.indexOf('('))
						+ toSimpleName(key.substring(key.indexOf('(')));
					outputMethods(key, set);
				} else {
					// with parameter names
					outputMethods(key, set);
				}
			}
		}
		// fields
		Map<String, Set<String>> compaction = new TreeMap<>();
		for (String link : fields) {
			// Grouped by simple class name so that same-named classes get their full canonical
			// name in the label, e.g. "MAX_VALUE - Integer".
			String key = getClassName(link.substring(link.indexOf(';') + 1));
			Set<String> set = compaction.get(key);
			if (set == null) {
				set = new TreeSet<>();
				compaction.put(key, set);
			}
			set.add(link);
		}
		for (Set<String> values : compaction.values()) {
			for (String link : values) {
				if (values.size() <= 1) {
					outputIndex(title + " - " + getClassName(link.substring(link.indexOf(';') + 1)), link);
				} else {
					outputIndex(title + " - " + getCanonicalClassName(link.substring(link.indexOf(';') + 1)), link);
				}
			}
		}
	}
	
	private String toSimpleName(String parameters) {
		
		// Expects a string in parentheses; "(java.lang.String, int...)" becomes "(String, int...)"
		// and "()" stays "()". The "..." is cut before lastIndexOf('.'), since otherwise
		// "Object..." would reduce to an empty name.
		StringTokenizer st = new StringTokenizer(parameters.substring(1, parameters.length() - 1), ",");
		StringBuilder result = new StringBuilder("(");
		while (st.hasMoreTokens()) {
			String s = st.nextToken().trim();
			boolean vararg = false;
			if (s.endsWith("...")) {
				vararg = true;
				s = s.substring(0, s.length() - 3);
			}
			s = s.substring(s.lastIndexOf('.') + 1);
			if (result.length() > 1) result.append(", ");
			result.append(s);
			if (vararg) result.append("...");
		}
		result.append(")");

		return result.toString();
	}
	
	/**
	 * Kept across calls so that each class that fails to load warns only once per run.
	 */
	private Set<String> loadFailedClassNames = new HashSet<>();
	
	/**
	 * Loads each link's class from the running classpath and makes a method the child of the
	 * nearest superclass or interface that has an entry for the same key. Roots print as "key -
	 * Class" and children as "- Class" inside nested UL blocks; the class is shown by simple name
	 * unless two links share it.
	 */
	private void outputMethods(final String key, Set<String> methodLinks) {
		
		Map<String, Set<String>> compaction = new TreeMap<>();
		for (String link : methodLinks) {
			final String compactKey =
				getClassName(link.substring(link.indexOf(';') + 1, link.indexOf('#')));
			Set<String> set = compaction.get(compactKey);
			if (set == null) {
				set = new TreeSet<>();
				compaction.put(compactKey, set);
			}
			set.add(link);
		}
		
		class Method {
			String link;
			String className;
			Class<?> clazz;
			Set<Method> childMethods = new LinkedHashSet<>();
			public String toString() { return link; }
		}
		
		// build java.lang.Class
		final Map<String, Method> classNameToMethod = new TreeMap<>();
		final Set<Method> allMethods = new LinkedHashSet<>();
		for (String link : methodLinks) {
			
			Method method = new Method();
			method.link = link;
			method.className = getInternalClassName(link.substring(link.indexOf(';') + 1));
			try {
				// Failure is tolerated only for ClassNotFoundException or SecurityException,
				// thrown directly or as the cause, e.g. wrapped in an initializer error; anything
				// else is rethrown. An unloaded class keeps clazz null, stays a root, yet can
				// still be found as a parent by name.
				method.clazz = Class.forName(method.className); 
			} catch (Throwable x) {
				
				boolean loadFailed = x instanceof ClassNotFoundException || x instanceof SecurityException;
				Throwable cause = x.getCause();
				loadFailed = loadFailed || (cause instanceof ClassNotFoundException) || (cause instanceof SecurityException);
				if (! loadFailed) {
					if (x instanceof Error) throw (Error)x;
					throw (RuntimeException)x;
				}
				
				if (loadFailedClassNames.add(method.className)) {
					System.err.println("warning: failed to load " + method.className + ", caused by "  + x.getClass().getName() + " (for " + method.link + ")");
				}
			}
			allMethods.add(method);
			// Keyed by binary name so that found can look it up by Class.getName; a later link of
			// the same class replaces the earlier one as parent candidate.
			classNameToMethod.put(method.className, method);
		}

		// make method tree based on inheritance
		for (final Method method : allMethods) {
			
			new Runnable() {
				public void run() {
					if (method.clazz == null) return;
					findSuperClasses(method, method.clazz);
				}
				
				// Climbs the superclass and interfaces until an ancestor with an entry is found;
				// an interface with no superinterfaces is checked against Object, so Object's
				// method can parent it. The climb ends at Object, which has no superclass or
				// interfaces.
				public void findSuperClasses(Method method, Class<?> clazz) {
					Class<?> superClass = clazz.getSuperclass();
					Class<?> [] interfaces = clazz.getInterfaces();
					if (clazz.isInterface() && interfaces.length == 0) {
						// root of an interface tree
						found(method, Object.class);
					} else {
						if (superClass != null) found(method, superClass);
						for (int i = 0; i < interfaces.length; i ++) {
							found(method, interfaces[i]);
						}
					}
				}

				public void found(Method method, Class<?> superType) {
					Method m = classNameToMethod.get(superType.getName());
					if (m != null) {
						m.childMethods.add(method);
					} else {
						findSuperClasses(method, superType);
					}
				}
			}.run();
		}
		
		// remove child methods from roots
		for (Method m : new ArrayList<Method>(allMethods)) {
			allMethods.removeAll(m.childMethods);
		}

		// output methods with others
		final Set<Method> done = new HashSet<>();
		for (final Method m : allMethods) {
			
			new Object() {
				public void output(Method method) {
					// A method reached through both a superclass and an interface sits in several
					// child sets; done prints it only once, under the first parent output.
					if (done.add(method)) {
						
						String className = method.className.replace('$', '.');
						String simpleName = className.substring(className.lastIndexOf('.') + 1);
						Set<String> set = compaction.get(simpleName);
						if (set.size() <= 1) className = simpleName;
						if (allMethods.contains(method)) {
							outputIndex(key + " - " + className, method.link);	
						} else {
							outputIndex("- " + className, method.link);	
						}
						if (! method.childMethods.isEmpty()) {
							index.println("<UL>");
							for (Method m : method.childMethods) output(m);
							index.println("</UL>");
						}
					}
				}
			}.output(m);
		}
	}
	
	/**
	 * link is "dir;rel" with dir starting at inputDir. Cutting inputDir plus a separator, turning
	 * ';' into '/' and dropping spaces gives e.g. "index-files/../java/lang/String.html#length()",
	 * matching the space-free anchors that copyHTMLFile adds.
	 */
	private void outputIndex(String title, String link) {
		
		index.println("<LI><OBJECT type=\"text/sitemap\">");
		index.println("  <param name=\"Name\" value=\"" + toHTML(title) + "\">");
		
		// adjust for WinHelp format
		link = link.substring(inputDir.toString().length() + 1);
		link = replaceAll(link.replace(';', '/'), " ", "");

	    index.println("  <param name=\"Local\" value=\"" + toHTML(link) + "\">");		    
	    index.println("</OBJECT>");
	}
	
	/**
	 * Copies files before subfolders, and level counts folder depth for HTMLNormalizer; mkdir is
	 * enough because each parent is created first, the top one by mkdirs in the constructor.
	 */
	private void copyFiles(int level, File input, File output) throws IOException {

		System.out.println("converting " + output);
		output.mkdir();
		
		File[] files = input.listFiles();
		if (files != null) {

			// only copy files of this directory
			for (int i = 0; i < files.length; i ++) if (! files[i].isDirectory()) {

				copyFile(level, files[i], new File(output, files[i].getName()));
			}

			// recursive call for the subdirectories
			for (int i = 0; i < files.length; i ++) {
				if (files[i].isDirectory()) copyFiles(level + 1, files[i], new File(output, files[i].getName()));
			}
		}
	}
	
	/**
	 * Only .html and .htm pages are rewritten; everything else is copied byte for byte in 1 KB
	 * chunks.
	 */
	private void copyFile(int level, File input, File output) throws IOException {

		if (input.getName().endsWith(".html") || input.getName().endsWith(".htm")) {
			copyHTMLFile(level, input, output);
		} else {
			InputStream in = new FileInputStream(input);
			OutputStream out = new FileOutputStream(output);
			byte [] buffer = new byte[1024];
			for (;;) {
				int size = in.read(buffer);
				if (size < 0) break;
				out.write(buffer, 0, size);
			}
			in.close();
			out.close();
		}
	}

	private void copyHTMLFile(int level, File input, File output) throws IOException {

		CharSequence in = Decoder.decode(input, encodings);

		// after <A NAME="XXX YYY"> also add <A NAME="XXXYYY">
		Pattern pattern = Pattern.compile("(<A NAME=\")([^\"]*)(\">)");
		Matcher matcher = pattern.matcher(in);
		StringBuilder out = new StringBuilder(Math.max(10, 2 * in.length()));
		int index = 0;
		// For each case-sensitive match of <A NAME="...">, the original tag is copied; if the name
		// has spaces, a second anchor follows it, e.g. <A NAME="put(K, V)"><A NAME="put(K,V)">.
		while (matcher.find()) {
			out.append(in.subSequence(index, matcher.end()));
			String name = in.subSequence(matcher.start(2), matcher.end(2)).toString();
			if (name.indexOf(' ') >= 0) {
				out.append(in.subSequence(matcher.start(1), matcher.end(1)));
				out.append(replaceAll(name, " ", ""));
				out.append(in.subSequence(matcher.start(3), matcher.end(3)));
			}
			index = matcher.end();
		}
		out.append(in.subSequence(index, in.length()));
		
		// Shift JIS 処理後の漏れで \xxx に含まれるバイナリを ? へ
		for (int i = 0; i < out.length(); i ++) {
			char ch = out.charAt(i);
			if (ch < ' ' && ! Character.isWhitespace(ch) && ch != '\u00a5') {
				out.setCharAt(i, '?');
			}
		}
		
		// fix HTML syntax
		HTMLNormalizer normalizer = new HTMLNormalizer(level, input, out);

		Writer writer = new FileWriter(output);

		// NOTE: remove the whole tag, e.g.:
		// <META http-equiv="Content-Type" content="text/html; charset=Shift_JIS">
		String regex = "<META http-equiv=\"Content-Type\" content=\"text/html; charset=[^\"]*\">";
		// The Content-Type META tag is removed from the normalized text, so the copy carries no
		// charset declaration from its input encoding.
		String replacement = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
			.matcher(normalizer.getResult().toString()).replaceAll(""); 
		writer.write(replacement);

		writer.close();
	}
	
	/** Escape HTML special characters */
	private String toHTML(String text) {
		
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char ch = text.charAt(i ++);
			if (ch == '&') { result.append("&amp;"); continue; }
			if (ch == '<') { result.append("&lt;"); continue; }
			if (ch == '>') { result.append("&gt;"); continue; }
			result.append(ch);
		}
		return result.toString();
	}

	private HTMLDocument getHTMLDocument(File file) throws Exception {

		HTMLEditorKit kit = new HTMLEditorKit();
		HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
		// The text is already decoded, so this property makes the kit ignore a META charset
		// instead of asking for the page to be read again in that charset.
		doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
	
		CharSequence text = Decoder.decode(file, encodings);
		Reader reader = new StringReader(text.toString());
		kit.read(reader, doc, 0);
		reader.close();
		
		return doc;
	}

	private void printTree(int indent, Element element) throws IOException, BadLocationException {

		for (int i = 0; i < indent; i ++) System.out.print("  ");
		System.out.print(element);
		int start = element.getStartOffset();
		int end = element.getEndOffset();
		System.out.print("  ");
		System.out.println(element.getDocument().getText(start, end - start));

		int count = element.getElementCount();
		for (int j = 0; j < count; j ++) {
			Element e = element.getElement(j);
			printTree(indent + 1, e);
		}
	}

	/**
	 * Needs exactly five arguments; exits with 2 after the usage message, 0 on success and 1 after
	 * printing any exception.
	 */
	public static void main(String[] args) {
		try {
			if (args.length != 5) {
				System.out.println("usage: html2winhelp <short name> <title> <input dir> <output dir> <input-html-encodings>");
				System.exit(2);
			}
			new Main(args[0], args[1], new File(args[2]), new File(args[3]), args[4]);
			System.exit(0);
		} catch (Exception x) {
			x.printStackTrace();
			System.exit(1);
		}
	}
	
	/** Regex replaceAll */
	private static String replaceAll(String old, String regex, String replacement) {
		// The pattern is compiled on every call; callers pass a single space as the pattern.
		return Pattern.compile(regex).matcher(old).replaceAll(replacement);
	}
}
