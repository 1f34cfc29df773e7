package com.evmefen.wa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;

/**
*
* This class is used to control the creation of ORBs
* 
 */
public class OrbHelper {

	private String nameServiceAddress;
	private NamingContextExt nameService;
	private POA rootPoa;
    POA bidirPoa;
	
	/** the orb */
	public ORB orb;

	/**
     * create an ORB without specifying a nameservice, this is
     * usefull if this server wants only to try de-serialize
     * CORBA object references
     * 
	 * @return an orb object utility
	 */
	public static ORB createOrb() {
		// No arguments and no properties, so this ORB has no NameService initial reference.
		return ORB.init( (String[])null, null );
	}
	
	/**
     * create a working ORB able to resolve naming-path or call remote 
     * methods.
     * 
     * accepted address strings:
     * 1) IOR
     * 2) corbaloc (IP+port)
     * 3) filename (containing IOR or corbaloc stringified refs)
     * 
     * @param nameServiceAddress specify the address of the name server
	 * @return an orb object utility
	 */
	public static ORB createOrb( String nameServiceAddress ) throws IOException {
		String initRef = null;
		
		// Addresses starting with "IOR:" or "corbaloc:" are used as given; anything else is read
		// as a file path. A null address leaves initRef null.
		if ( nameServiceAddress == null || nameServiceAddress.startsWith( "IOR:" ) 
			|| nameServiceAddress.startsWith( "corbaloc:" ) ) 
			initRef = nameServiceAddress;
		
		else if ( nameServiceAddress != null ) 
			initRef = getIORFromFile( nameServiceAddress );
	
		// -ORBInitRef NameService=<ref> is what later makes
		// resolve_initial_references("NameService") return this reference.
		if ( initRef != null ) return ORB.init( new String[] { "-ORBInitRef", "NameService=" + initRef }, null );
	     	
		else return ORB.init( (String[])null, (Properties)null );
	}
	
	/**
     * create a working ORB able to resolve naming-path, call remote servers or
     * implement callback. it set the BiDir Giop option.
     * 
     * accepted address strings:
     * 1) IOR
     * 2) corbaloc (IP+port)
     * 3) filename (containing IOR or corbaloc stringified refs)
     * 
     * @param nameServiceAddress specify the address of the name server
	 * @return an orb object utility
	 */
	public static ORB createOrbWithBiDirGIOP( String nameServiceAddress ) throws IOException {
		Properties props = new Properties();
        // Registers the JacORB BiDir connection initializer as an ORB initializer, so the ORB can
        // reuse client connections for callbacks.
        props.put( "org.omg.PortableInterceptor.ORBInitializerClass.bidir_init", "org.jacorb.orb.giop.BiDirConnectionInitializer" );
		String initRef = null;
        
        if ( nameServiceAddress == null || nameServiceAddress.startsWith( "IOR:" ) 
            || nameServiceAddress.startsWith( "corbaloc:" ) ) 
            initRef = nameServiceAddress;
        
        else if ( nameServiceAddress != null )
            initRef = getIORFromFile( nameServiceAddress );
    
        if ( initRef != null ) return ORB.init( new String[] { "-ORBInitRef", "NameService=" + initRef }, props );
             
        else return ORB.init( (String[])null, props );
	}
	
	/**
     * wrap an existing orb.
     * 
     * @param orb an orb instance
	 */
	public OrbHelper( ORB orb ) {
		this.orb = orb;
	}
	
	/**
     * wrap an existing orb and name service.
     * 
     * @param orb an orb instance
     * @param nameService a nameService instance
	 */
	public OrbHelper( ORB orb, NamingContextExt nameService ) {
		this.orb = orb;
		this.nameService = nameService;
	}
	
	/**
     * create a working ORB able to resolve naming-path or call remote 
     * methods.
     * 
     * @param nameServiceAddress specify the address of the name server
	 */
	public OrbHelper( String nameServiceAddress ) throws IOException {
		// Only this constructor keeps the address, and recreateOrb relies on it.
		this.nameServiceAddress = nameServiceAddress;
		this.orb = createOrb( this.nameServiceAddress );
	}
	
	/**
	 * @return the wrapped orb instance
	 */
	public ORB getOrb() { return orb; }
	
	/**
	 * create a new orb and than destroy the current one
	 * @return the current orb
	 */
	public ORB recreateOrb() throws IOException {
		// ORBs wrapped through the other constructors have no address, so for them the current ORB
		// is returned unchanged.
		if ( nameServiceAddress != null ) {
			ORB oldOrb = orb;
			// Cached references belong to the old ORB and must not survive it; getRootPoa and
			// getNameService re-resolve them when they are null.
			rootPoa = null;
			nameService = null;
			// The new ORB is built before the old one is destroyed. If createOrb throws, orb still
			// holds the old instance and the caches, already cleared, are resolved from it again.
			orb = createOrb( nameServiceAddress );
			if ( oldOrb != null ) {
				// shutdown(false) does not wait for requests still in progress.
				oldOrb.shutdown( false );
				oldOrb.destroy();
			}
		}
		return orb;
	}
	
	/**
	 * @return an instance to the Name Service Directory
	 * @throws InvalidName
	 */
	public NamingContextExt getNameService() throws InvalidName {
		if ( nameService == null ) synchronized ( this ) {
			// Resolved once and cached; narrowing to NamingContextExt is what provides
			// resolve_str.
			if ( nameService == null ) nameService = NamingContextExtHelper.narrow( orb.resolve_initial_references("NameService") );
		}
		return nameService;
	}
	
	/**
	 * @return the corba reference (CORBA::Object) located in position named by the <code>namingPath</code> parameter
	 * @throws InvalidName
	 * @throws NotFound
	 * @throws CannotProceed
	 * @throws org.omg.CosNaming.NamingContextPackage.InvalidName
	 */
	public org.omg.CORBA.Object resolveNamingPath( String namingPath ) 
    throws InvalidName, NotFound, CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName {
		if ( nameService == null ) getNameService();
		return nameService.resolve_str( namingPath );
	}
	
	/**
	 * @return the corba reference of the <code>servant</code> parameter
	 * @throws InvalidName
	 * @throws AdapterInactive
	 * @throws ServantNotActive
	 * @throws WrongPolicy
	 */
	public org.omg.CORBA.Object servantToReference( Servant servant ) 
    throws InvalidName, AdapterInactive, ServantNotActive, WrongPolicy {
		// Relies on the root POA's implicit activation, so a servant not yet active is activated
		// by this call.
		return getRootPoa().servant_to_reference( servant );
	}
	
	/**
	 * resolve the root POA once and make sure its manager is active
	 */
	private POA getRootPoa() throws InvalidName, AdapterInactive {
		if ( rootPoa == null ) synchronized ( this ) {
			if ( rootPoa == null ) {
				rootPoa = (POA) orb.resolve_initial_references( "RootPOA" );
				// A POA manager starts in the holding state, and requests to its objects are
				// queued until it is activated.
				if ( rootPoa.the_POAManager().get_state() != State.ACTIVE ) rootPoa.the_POAManager().activate();
			}
		}
		return rootPoa;
	}
	
	/**
	 * @return a child POA of the root POA with the bidirectional policy set
	 * @throws InvalidName
	 * @throws AdapterInactive
	 * @throws PolicyError
	 * @throws AdapterAlreadyExists
	 * @throws InvalidPolicy
	 */
	private POA getBiDirPoa() 
    throws InvalidName, AdapterInactive, PolicyError, AdapterAlreadyExists, InvalidPolicy {
		if ( bidirPoa == null ) synchronized ( this ) {
			if ( bidirPoa == null ) {
				getRootPoa();
				Any any = orb.create_any();
		        // The policy value is carried in an Any as an unsigned short.
		        any.insert_ushort( (short) 1 );
		        
		        Policy[] policies = new Policy[4];
		        policies[0] = rootPoa.create_lifespan_policy( LifespanPolicyValue.TRANSIENT );
		        policies[1] = rootPoa.create_id_assignment_policy( IdAssignmentPolicyValue.SYSTEM_ID );
		        policies[2] = rootPoa.create_implicit_activation_policy( ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION );
		        /* 37 is the bidirectional policy type */
		        policies[3] = orb.create_policy( 37, any );
		        
		        // Shares the root POA manager, so activating that manager also serves this child
		        // POA.
		        bidirPoa = rootPoa.create_POA( "BiDirPOA", rootPoa.the_POAManager(), policies );
		        
		        if ( rootPoa.the_POAManager().get_state() != State.ACTIVE ) rootPoa.the_POAManager().activate();
			}
		}
		return bidirPoa;
	}
	
	/**
	 * @return the corba reference of the <code>servant</code> activated on the BiDir POA
     */
    private org.omg.CORBA.Object servantToReferenceBiDirGIOP( Servant servant ) 
    throws InvalidName, AdapterInactive, ServantNotActive, WrongPolicy, PolicyError, AdapterAlreadyExists, InvalidPolicy {
        POA bidirPOA = getBiDirPoa();
        return bidirPOA.servant_to_reference( servant );
    }
    
	/**
	 * @return the CORBA reference in stringify form readed from the file <code>filename</code>
	 * @throws IOException
	 */
	public static String getIORFromFile( String filename ) throws IOException {
		File file = new File( filename );
		// The whole file is read into a buffer sized to the file length.
		int length = (int) file.length();
		byte buffer[] = new byte[ length ];

		FileInputStream inputStream = new FileInputStream( file );
		inputStream.read( buffer );
		inputStream.close();
        
		while ( length > 0 && (buffer[length-1] == '\n' || buffer[length-1] == '\r') ) --length;
        
		return StringUtil.widenToString( buffer, 0, length );
	}
	
	/**
	 * @return the CORBA reference (CORBA::Object) referenced by addrOrFile param,
     * even if it is specified  with a corbaloc: or IOR: or a filename containing
     * either a corbaloc: or a stringified IOR
	 * @throws IOException
	 */
	public org.omg.CORBA.Object deserialize( String addrOrFile ) throws IOException {
		// Uses the same prefix rule as createOrb: anything not starting with "corbaloc:" or "IOR:"
		// is read as a file holding the reference.
		if ( !addrOrFile.startsWith( "corbaloc:" ) && !addrOrFile.startsWith( "IOR:" ) )
			addrOrFile = getIORFromFile( addrOrFile );
        
		return orb.string_to_object( addrOrFile );
	}
}
