/*
 * Callback that Multipart.parse calls once per body part that has headers, passing the header map
 * and the Multipart itself as the stream of that part's bytes.
 */
package beans;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public interface MultipartHandler
{
	public void handle(HashMap headers, InputStream is)
		throws Throwable, IOException, MultipartException;
}
