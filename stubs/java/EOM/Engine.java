// Stand-in for the script engine of the EOM repository, which runs a script on an object
// for a session and which no registry serves. init takes the ORB options, then the session,
// the current object and the repository, each as an IOR, a corbaloc or a file holding one.
package EOM;

import java.util.ArrayList;

import com.evmefen.wa.util.OrbHelper;

public class Engine {
	private Session session;
	private _Object currentObject;
	private Repository repository;

	public void init(String[] args) throws Exception {
		OrbHelper orbh = new OrbHelper(org.omg.CORBA.ORB.init(args, null));
		ArrayList<String> refs = new ArrayList<String>();
		for (int j = 0; j < args.length; j++) {
			if (args[j].startsWith("-ORB"))
				j++;
			else
				refs.add(args[j]);
		}
		session = SessionHelper.narrow(orbh.deserialize(refs.get(0)));
		if (refs.size() > 1)
			currentObject = _ObjectHelper.narrow(orbh.deserialize(refs.get(1)));
		if (refs.size() > 2)
			repository = RepositoryHelper.narrow(orbh.deserialize(refs.get(2)));
	}

	public Session getCurrentSession() {
		return session;
	}

	public _Object getCurrentObject() {
		return currentObject;
	}

	public Repository getRepository() {
		return repository;
	}
}
