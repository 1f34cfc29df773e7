// Stand-in for the client-side resolver of the EOM repository's Java API, which no registry
// serves: it finds the Repository in the name service that the ORB's NameService names.
package EOM;

import org.omg.CORBA.ORB;

import com.evmefen.wa.util.OrbHelper;

public class Resolver {
	private ORB orb;

	public ORB getORB() {
		if (orb == null)
			orb = OrbHelper.createOrb();
		return orb;
	}

	public Repository getRepository() {
		try {
			return RepositoryHelper.narrow(new OrbHelper(getORB()).resolveNamingPath("EOM/Repositories/Repository"));
		} catch (Exception ex) {
			throw new IllegalStateException("no repository in the name service", ex);
		}
	}
}
