// Stand-in for the client-side helpers of the EOM repository's Java API, which no registry
// serves: only the members that this library calls, working through the stubs/idl interfaces.
package EOM;

import java.util.ArrayList;

public class Utils {

	/** the object at the '/' separated path, relative to folder */
	public static FileSystemObject getObjectWithPath(Folder folder, String path) throws PermissionDenied, InvalidPath, RepositoryError {
		ArrayList<String> segments = new ArrayList<String>();
		for (String s : path.split("/"))
			if (s.length() > 0)
				segments.add(s);
		if (segments.isEmpty())
			return folder;
		return folder.get_object_with_path(segments.toArray(new String[segments.size()]));
	}

	/** the path segments joined with '/' */
	public static String pathToString(String[] path) {
		StringBuilder sb = new StringBuilder();
		for (String s : path) {
			sb.append('/');
			sb.append(s);
		}
		return sb.length() > 0 ? sb.toString() : "/";
	}
}
