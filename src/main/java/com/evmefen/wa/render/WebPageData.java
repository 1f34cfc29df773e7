/*
 * Holds one page's render data: IOR, template and output names, link records, part pages and the
 * zones built from them. filterLinks merges stored and given channel and category filters, gives a
 * deep copy of the matching links plus the part pages to a Dwp, and passes this object to
 * Dwp.fillPageData. getNextReshuffleInterval and reshuffle use each zone's interval and timestamp
 * to report the milliseconds until a zone is due, and reshuffle also swaps due zones for clones
 * with randomly redrawn links.
 */
package com.evmefen.wa.render;

import com.evmefen.wa.util.Dwp;
import com.evmefen.wa.util.DwpLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.xml.sax.EntityResolver;

public class WebPageData implements Cloneable
	{
	protected String objectIOR;
	protected String pageTemplate;
	protected String outputTemplate;
	protected String outputPage;
	protected DwpLink[] links;
	protected Dwp.PartPage[] partPages;
	protected WebZoneData[] zones;
	protected Random random;
	protected String channels;
	protected String categories;

	/**
	 * Non-static, so it needs an enclosing WebPageData. interval is the milliseconds until the
	 * next zone is due, and zones names every zone with a positive interval.
	 */
	public class ReshuffleInfo {
		public final long interval;
		public final String[] zones;
		public ReshuffleInfo( long interval, String[] zones ) {
			this.interval = interval;
			this.zones = zones;
			}
		}


	public WebPageData( String objectIOR, String pageTemplate, String outputTemplate, String outputPage ) {
		this.objectIOR = objectIOR;
		this.pageTemplate = pageTemplate;
		this.outputTemplate = outputTemplate;
		this.outputPage = outputPage;
		}

	public WebPageData( WebPageData webPageData, String channels, String categories ) {
		this.objectIOR = webPageData.objectIOR;
		this.pageTemplate = webPageData.pageTemplate;
		this.outputTemplate = webPageData.outputTemplate;
		this.outputPage = webPageData.outputPage;
		this.partPages = webPageData.partPages;
		this.zones = webPageData.zones;
		this.channels = channels;
		this.categories = categories;
		this.links = webPageData.links;
		}

	/**
	 * Takes template, output and part-page settings from templateContent via Dwp, and only the
	 * links from webPageData, which must be non-null; zones stay null.
	 */
	public WebPageData( String objectIOR, byte[] templateContent, EntityResolver entityResolver, WebPageData webPageData ) throws Exception {
		this.objectIOR = objectIOR;
		Dwp dwp = new Dwp();
		dwp.loadContent( templateContent, entityResolver );
		this.pageTemplate = dwp.pageTemplate;
		this.outputTemplate = dwp.outputTemplate;
		this.outputPage = dwp.outputPage;
		setPartPages( dwp.getPartPages() );
		this.links = webPageData.links;
		}

	public String getObjectIOR() {
		return objectIOR;
		}

	public String getPageTemplate() {
		return pageTemplate;
		}

	public String getOutputTemplate() {
		return outputTemplate;
		}

	public String getOutputPage() {
		return outputPage;
		}

	public WebZoneData[] getZones() {
		return zones;
		}

	/**
	 * Returns the first zone with a matching name, or null for a null name, no zones or no match;
	 * a null entry in zones would throw.
	 */
	public WebZoneData getZone( String name ) {
		if( (name != null) && (zones != null) )
			for( int j = 0; j < zones.length; j++ )
				if( name.equals( zones[j].getName() ) )
					return zones[j];
		return null;
		}

	public void setZones( WebZoneData[] zones ) {
		this.zones = zones;
		}

	public void placeLinks()
		{
		filterLinks( null, null, false );
		}

	public void placeLinks( boolean ignoreMaxItems )
		{
		filterLinks( null, null, ignoreMaxItems );
		}

	public void filterLinks( String channels, String categories ) {
		filterLinks( channels, categories, false );
		}

	public void filterLinks( String channels, String categories, boolean ignoreMaxItems )
		{
		if( links != null )
			{
			// Stored filters go first: stored channels "news" plus argument "sport" give
			// "news,sport". With no argument the stored value is used alone, and with nothing
			// stored the argument passes through.
			if( (this.channels != null) && (channels == null) )
				channels = this.channels;
			else if( (this.channels != null) )
				channels = this.channels + ',' + channels;
			if( (this.categories != null) && (categories == null) )
				categories = this.categories;
			else if( (this.categories != null) )
				categories = this.categories + ',' + categories;

			DwpLink[] filtered;
			if( (channels == null) && (categories == null) )
				filtered = this.links;
			else
				filtered = Dwp.filterLinks( this.links, channels, categories );
			Dwp dwp = new Dwp();
			dwp.setPartPages( this.partPages );
			if( ignoreMaxItems )
				dwp.clearMaxItems();
			try {
				dwp.setLinks( DwpLink.deepCopy( filtered ) );
				}
			catch( CloneNotSupportedException ex )
				{
				}
			dwp.fillPageData( this );		// place links (can be a partial set according to the channel filter)
			}
		}

	public void setDwpLinks( DwpLink[] links ) {
		this.links = links;
		}

	public void setPartPages( Dwp.PartPage[] partPages ) {
		this.partPages = partPages;
		}

	/**
	 * Shallow: the clone shares links, partPages, zones and random. The catch cannot run because
	 * the class implements Cloneable.
	 */
	public Object clone()
		{
		try {
			return super.clone();
			}
		catch ( CloneNotSupportedException ex )
			{
			return null;
			}
		}

	/**
	 * Minimum remaining milliseconds over zones with a positive interval, or Long.MAX_VALUE if
	 * none. An unstamped zone is stamped now and counts its full interval; an overdue one counts
	 * 1. Example: interval 60000 stamped 45000 ms ago gives 15000.
	 */
	public long getNextReshuffleInterval() {
		long delta = Long.MAX_VALUE;
		if( zones != null )
			{
			long ts = System.currentTimeMillis();
			for( int j = 0; j < zones.length; j++ ) {
				WebZoneData zd = zones[j];
				if( (zd != null) && (zd.reshuffleInterval > 0) )
					{
					long passed;
					if( zd.reshuffleTime != 0 )
						passed = ts - zd.reshuffleTime;
					else
						{
						zd.reshuffleTime = ts;
						passed = 0;
						}
					long d = zd.reshuffleInterval - passed;
					if( d <= 0 )
						d = 1;
					if( delta > d )
						delta = d;
					}
				}
			}
		return delta;
		}

	/**
	 * Unstamped zones are due at once. A due zone is replaced by a redrawn clone, stamped now, and
	 * counts its full interval. Example: intervals 30000 and 60000 stamped 10000 and 70000 ms ago
	 * leave 20000 and a redraw counting 60000, so interval is 20000.
	 */
	public ReshuffleInfo reshuffle( String channels, String categories )
		{
		long delta = Long.MAX_VALUE;
		List al = new ArrayList();
		if( (links != null) && (zones != null) )
			{
			/**
			 * Work on a copy of the zones array; the copy replaces this.zones when done.
			 */
			WebZoneData[] clonedZones = (WebZoneData[]) this.zones.clone();
			long ts = System.currentTimeMillis();
			for( int j = 0; j < clonedZones.length; j++ )
				{
				WebZoneData zd = clonedZones[j];
				if( (zd != null) && (zd.reshuffleInterval > 0) )
					{
					al.add( zd.name );
					long avail;
					if( zd.reshuffleTime != 0 )
						avail = zd.reshuffleInterval - (ts - zd.reshuffleTime);
					else
						avail = 0;
					if( avail <= 0 )
						{
						zd = reshuffle( zd, channels, categories );
						zd.reshuffleTime = ts;
						avail = zd.reshuffleInterval;
						}
					clonedZones[j] = zd;
					if( delta > avail )
						delta = avail;
					}
				}
			this.zones = clonedZones;
			}
		return new ReshuffleInfo( delta, (String[]) al.toArray( new String[al.size()] ) );
		}

	/**
	 * Candidates are undeleted links placed in this zone at a position above 0, optionally
	 * filtered, then sorted by LinksComparator. Walking all elements' slots in order, the first
	 * fixedPositions slots stay as they are. Each later slot takes a random candidate from
	 * la[fixed] onward, which is then nulled so it is not drawn again.
	 */
	protected WebZoneData reshuffle( WebZoneData zd, String channels, String categories )
		{
		/**
		 * Clone the zone and its element array so that the originals stay unchanged.
		 */
		zd = (WebZoneData) zd.clone();
		WebZoneElementData[] eda = zd.getZoneElements();
		if( eda != null )
			eda = (WebZoneElementData[]) eda.clone();
		zd.setZoneElements( eda );
		if( eda != null )
			{
			String name = zd.getName();
			List list = new ArrayList();
			for( int j = 0; j < links.length; j++ )
				{
				DwpLink l = links[j];
				if( (l.deleted == false) && (l.current != null) && name.equals( l.current.partPage ) )
					if( l.current.position > 0 )
						list.add( l );
				}
			DwpLink[] la;
			list.toArray( la = new DwpLink[list.size()] );
			if( (channels != null) || (categories != null) )
				la = Dwp.filterLinks( la, channels, categories );
			Arrays.sort( la, new LinksComparator() );
			if( random == null )
				random = new Random();
			int j0 = 0;
			int fixed = zd.getFixedPositions();
			int avail = la.length - fixed;
			if( avail > 0 )
				{
				for( int j = 0; j < eda.length; j++ )
					{
					WebLinkData[] lda = (WebLinkData[]) eda[j].getLinks().clone();
					for( int k = 0; k < lda.length; k++ ) {
						if( j0 >= fixed )
							{
							// Example: 5 candidates with fixedPositions 2 give avail 3, so later
							// slots draw from la[2] to la[4]. Once all three are used, a slot
							// makes 7 draws (one plus 6 retries), all land on null, and it keeps
							// its link.
							int n, maxtry = avail + avail;		/* prevent loop error */
							do
								n = random.nextInt( avail );
							while( (la[j0 + n] == null) && (maxtry-- > 0) );
							if( la[j0 + n] != null )
								{
								lda[k].replaceLinkedObject( la[j0 + n] );
								la[j0 + n] = null;
								}
							}
						else
							j0++;
						}
					eda[j].setLinks( lda );
					}
				}
			}
		return zd;
		}

	/**
	 * Ascending current.position, then larger objInfo.modified first. Equal positions with
	 * modified 200 and 100 give 100 - 200 = -100, putting the 200 link first.
	 */
	static class LinksComparator implements Comparator
		{
		public int compare( Object o1, Object o2 )
			{
			DwpLink l1 = (DwpLink) o1;
			DwpLink l2 = (DwpLink) o2;
			int diff;
			if( (diff = l1.current.position - l2.current.position) != 0 )
				return diff;
			return l2.objInfo.modified - l1.objInfo.modified;
			}

		public boolean equals( Object obj )
			{
			return super.equals( obj );
			}
		}
	}
