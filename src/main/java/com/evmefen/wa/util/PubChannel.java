/*
 * Models a publication channel as product, edition, star number and zone, parsed from text such as
 * "P/E-03#Z", and measures how one channel relates to another. inclusionCode compares product,
 * then edition, then stars, then zone, and builds an int whose range alone gives the result. Below
 * MIN_MORE_SPECIFIC_DIST the other channel is included, and the low bits carry the star gap. From
 * there up to MIN_EXCLUDED_DIST the other channel is more specific, and above that it is excluded.
 * Static helpers parse comma-separated lists, where a leading '!' negates an entry, and test them
 * against arrays of including channels by the smallest code.
 */
package com.evmefen.wa.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Rappresenta singolo canale di pubblicazione con eventuale zona
 *
 */
public class PubChannel
{
	/**
	 * The *_VV flags are all at least MIN_EXCLUDED_DIST, the *_NV flags lie between
	 * MIN_MORE_SPECIFIC_DIST and MIN_EXCLUDED_DIST, and the *_VN flags stay below
	 * MIN_MORE_SPECIFIC_DIST, which is why comparing the code with those two limits classifies it.
	 */
	private static final int PE_VV=0x00040000;	// Different non-null product
	private static final int EE_VV=0x00020000;	// Different non-null edition
	private static final int ZE_VV=0x00010000;	// Different non-null zone
	private static final int PM_NV=0x00008000;	// more specific null product
	private static final int EM_NV=0x00004000;	// more specific null edition
	private static final int ZM_NV=0x00002000;  // more specific null zone
	private static final int PI_VN=0x00000080;	// Included non-more specific null product
	private static final int EI_VN=0x00000040;	// Included non-more specific null edition
	private static final int ZI_VN=0x00000020;	// Included non-more specific null zone
	/**
	 * A negative star gap is shifted by this amount, which pushes it into the more-specific range.
	 */
	private static final int  S_SHIFT=8;	//stars code
	private static final int  SM_MASK=0x1F00;	//stars code

	//ATTENZIONE: i canali non inclusi possono essere anche inclusi in canali più specifici
	private static final int MIN_MORE_SPECIFIC_DIST=0X0000100;
	private static final int MIN_EXCLUDED_DIST=      0X0010000;

	private String product;
	private String edition;
	private int stars;
	private String zone;
	/**
	 * Set by the first toString call and reused afterwards, so it shows the fields as they were at
	 * that call.
	 */
	private String cachedStringValue;
	
	public static PubChannel[] toPubChannelArray(String[] channels)
	{
		if(channels!=null)
		{
			PubChannel[] pca=new PubChannel[channels.length];
			for(int i=0;i<pca.length;i++)
				pca[i]=new PubChannel(channels[i]);
			return pca;
		}
		return null;
	}
	public static PubChannel[] toPubChannelArray(String channels)
	{
		if(channels!=null)
		{
			// Entries are split on commas with surrounding blanks; '!' entries are not removed
			// here, so the '!' stays in the parsed product.
			String[] sa=channels.split("\\s*,\\s*");
			return toPubChannelArray(sa);
		}
		return null;
	}

	public static PubChannel[] toPositivePubChannelArray(String channels)
	{
		if(channels!=null)
		{
			String[] sa=channels.split("\\s*,\\s*");
			List<String> l=new ArrayList<>();
			for(int i=0;i<sa.length;i++)
			{
				String s=sa[i];
				if(s.length()>0 && s.charAt(0)!='!')
					l.add(s);
			}
			return toPubChannelArray(l.toArray(new String[l.size()]));
		}
		return null;
	}

	/**
	 * Expands each positive entry with several editions into one channel per edition: "P/E1/E2"
	 * yields P/E1 and P/E2, and "P" yields a product-only channel.
	 */
	public static PubChannel[] toPositivePubChannelArraySH(String channels)
	{
		if(channels!=null)
		{
			String[] sa=channels.split("\\s*,\\s*");
			List<PubChannel> l=new ArrayList<>();
			for(int i=0;i<sa.length;i++)
			{
				String s=sa[i];
				if(s.length()>0 && s.charAt(0)!='!')
				{
					String[] cea=s.split("/");
					if(cea.length>1)
					{
						for(int j=1;j<cea.length;j++)
							l.add(new PubChannel(cea[0],cea[j]));
					}
					else if(cea.length==1)
						l.add(new PubChannel(s,null));
				}
			}
			return l.toArray(new PubChannel[l.size()]);
		}
		return null;
	}

	public PubChannel()
	{
	}
	public PubChannel(String product,String edition,int stars)
	{
		this.product=product;
		this.edition=edition;
		this.stars=stars;
	}
	public PubChannel(String product,String edition,int stars,String zone)
	{
		this.product=product;
		this.edition=edition;
		this.stars=stars;
		this.zone=zone;
	}
	public PubChannel(String product,String edition,String zone)
	{
		this.product=product;
		this.edition=edition;
		this.zone=zone;
		splitEdition();
	}
	public PubChannel(String product,String edition)
	{
		this.product=product;
		this.edition=edition;
		splitEdition();
	}
	public PubChannel(String pubChannel)
	{
		splitChannel(pubChannel);
	}
	public PubChannel(SystemMetadata smeta)
	{
		Node pi;
		// Without metadata or a productInfo node, every field stays null and stars stays 0.
		if(smeta!=null && (pi=smeta.getNode(null,"productInfo"))!=null)
		{
			this.product=smeta.getStringValue(pi,"name");
			this.edition=smeta.getStringValue(pi,"edition");
			splitEdition();
		}
	}
	
	public String getProduct()
	{
		return product;
	}
	
	public String getEdition()
	{
		return edition;
	}

	public int getStars()
	{
		return stars;
	}

	public String getZone()
	{
		return zone;
	}

	public static boolean isInclusionCode(int code,boolean acceptMoreSpecificChannels)
	{
		// Codes in the more-specific range count as inclusion only when acceptMoreSpecificChannels
		// is true.
		return (code<MIN_MORE_SPECIFIC_DIST || (acceptMoreSpecificChannels && isMoreSpecificExclusionCode(code)) );
	}
	
	public static boolean isMoreSpecificExclusionCode(int code)
	{
		return code>=MIN_MORE_SPECIFIC_DIST && code<MIN_EXCLUDED_DIST;
	}

	/**
	 * Collects the channels of including that strictly include excluded; the set is created only
	 * on the first match, so a null input set comes back null when nothing matches.
	 */
	public static Set<PubChannel> addExcludedChannels(PubChannel[] including,PubChannel excluded,Set<PubChannel> excludedSet)
	{
		for(int i=0;i<including.length;i++)
		{
			PubChannel inc=including[i];
			if(including[i].includes(excluded,false))
			{
				if(excludedSet==null)
					excludedSet=new HashSet<PubChannel>();
				excludedSet.add(inc);
			}
		}
		return excludedSet;
	}

	public static boolean isExcluded(PubChannel[] including,PubChannel excluded)
	{
		for(int i=0;i<including.length;i++)
		{
			boolean b=including[i].includes(excluded,false);
			if(b)return true;
		}

		return false;
	}

	/**
	 * The smallest code is the closest relation: codes 0x300 and 0x20000 give 0x300 (more
	 * specific). An empty array gives Integer.MAX_VALUE, which counts as excluded.
	 */
	public static int getMinInclusionDistance(PubChannel[] including,PubChannel included)
	{
		if(including.length==1)return including[0].inclusionCode(included);
		int d,mindist=Integer.MAX_VALUE;
		for(int i=0;i<including.length;i++)
		{
			if(mindist>(d=including[i].inclusionCode(included)))
				mindist=d;
		}

		return mindist;
	}

	/**
	 * Vero se almeno un PubChannel dell'array ritorna true per includes(channels)
	 */
	public static boolean accept(PubChannel[] including,String channels,boolean acceptMoreSpecificChannels)
	{
		if(channels!=null)
		{
			boolean accepted=false;
			int n=0;
			String[] sa=channels.split("\\s*,\\s*");
			for(int i=0;i<sa.length;i++)
			{
				String s=sa[i];
				int len;
				// Positive entries are OR-ed together, each judged by the best code among
				// including.
				if((len=s.length())>0 && s.charAt(0)!='!')
				{
					accepted|=isInclusionCode(getMinInclusionDistance(including,new PubChannel(s)),acceptMoreSpecificChannels);
					n++;
				}
				else if(len==1)
				{
					return false;
				}
				else if(len>1 && isExcluded(including,new PubChannel(s.substring(1).trim())))
				{
					return false;
				}
			}

			// A list holding only negations that were not matched is accepted. Example: including
			// [P] and "P/E" gives code EM_NV, so it is accepted only when
			// acceptMoreSpecificChannels is true.
			return accepted || n==0;
		}
		return true;
	}

	public static boolean accept(PubChannel[] including,PubChannel included,boolean acceptMoreSpecificChannels)
	{
		if(including.length==1)return including[0].includes(included,acceptMoreSpecificChannels);
		for(int i=0;i<including.length;i++)
		{
			if(including[i].includes(included,acceptMoreSpecificChannels))
				return true;
		}
		return false;
	}
	
	/**
	 * Vero se il codice di inclusione di included indica un'inclusione
	 * (anche di canali piu' specifici se acceptMoreSpecificChannels e' vero)
	 */
	public boolean includes(PubChannel included,boolean acceptMoreSpecificChannels)
	{
		return isInclusionCode(inclusionCode(included),acceptMoreSpecificChannels);
	}

	/**
	 * Products are compared first, editions only when the products match (both null or equal), and
	 * stars only when the editions also match. Example: this P/E-02 and included P/E-05 give delta
	 * -3, so 3<<8 = 0x300 (more specific). Swapped, they give 3 (included).
	 */
	public int inclusionCode(PubChannel included)
	{
		int incdist=0;
		if(product!=null && included.product==null)
			incdist|=PI_VN;
		else if(product!=null && !product.equals(included.product))
			incdist|=PE_VV;
		else if(product==null && included.product!=null)
			incdist|=PM_NV;
		else if(edition!=null && included.edition==null)
			incdist|=EI_VN;
		else if(edition!=null && !edition.equals(included.edition))
			incdist|=EE_VV;
		else if(edition==null && included.edition!=null)
			incdist|=EM_NV;
		else
		{
			int delta=stars-included.stars;
			if(delta>=0)
				incdist|=delta;
			else
				incdist|=(-delta)<<S_SHIFT;
		}
		
		//la zona e' irrilevante se incdist e' gia' un codice di esclusione
		if(incdist<MIN_EXCLUDED_DIST && (zone!=null || included.zone!=null))
		{
			// A zone only on this channel adds ZI_VN to the code. A different zone or one only on
			// included replaces the whole code, which drops the star gap: P#Z1 and P#Z2 give ZE_VV
			// (excluded).
			if(zone!=null && included.zone==null)
				incdist|=ZI_VN;
			else if(zone!=null && !zone.equals(included.zone))
				incdist=ZE_VV;
			else if(zone==null && included.zone!=null)
				incdist=ZM_NV;
		}
		
		return incdist;
	}

	/**
	 * Accepts "P/E-NN#Z", "/E" (no product), "P#Z" and "P". '#' is looked for only after the slash
	 * when one is present, so "P/E-03#Z" gives P, E, 3, Z.
	 */
	protected void splitChannel(String channel)
	{
		int pos;
		if(channel!=null && (pos=channel.indexOf('/'))>=0)
		{
			if(pos>0)
				product=channel.substring(0,pos);
			//se e' "prodotto/edizione#zona" ma anche se edizione#zona
			if(pos<channel.length()-1)
			{
				String ed=channel.substring(pos+1);
				if((pos=ed.indexOf('#'))>=0)
				{
					if(pos>0)
					{
						edition=ed.substring(0,pos);
						splitEdition();
					}
					if(pos<ed.length()-1)
						zone=ed.substring(pos+1);
				}
				else
				{
					edition=ed;
					splitEdition();
				}
			}
		}
		else if(channel!=null && (pos=channel.indexOf('#'))>=0)
		{
			if(pos>0)
				product=channel.substring(0,pos);
			if(pos<channel.length()-1)
				zone=channel.substring(pos+1);
		}
		else if(channel.length()>0)
		{
			product=channel;
		}
	}
	
	protected void splitEdition()
	{
		int pos;
		// Splits at the first '-' only when it is neither first nor last: "E-03" gives edition E
		// and stars 3. A suffix that is not an int, as in "E-x", leaves the edition unchanged.
		if(edition!=null && (pos=edition.indexOf('-'))>0 && pos<edition.length()-1)
		{
			String a=edition.substring(0,pos);
			String b=edition.substring(pos+1);
			try
			{
				stars=Integer.parseInt(b);
				edition=a;
			}
			catch(Exception ex)
			{
			}
		}
	}

	public String toString()
	{
		if(cachedStringValue==null)
			cachedStringValue=serialimpl(new StringBuilder(),'/').toString();
		return cachedStringValue;
	}
	protected String toChannel()
	{
		return serialimpl(new StringBuilder(),'/').toString();
	}
	public String toStringNoSlash()
	{
		return serialimpl(new StringBuilder(),'.').toString();
	}
	/**
	 * Stars 1 to 9 are padded to two digits ("-03") and stars of 0 or less are omitted. With '/'
	 * as separator the result is the form splitChannel parses.
	 */
	private StringBuilder serialimpl(StringBuilder sb,char sep)
	{
		if(product!=null)
			sb.append(product);
		if(edition!=null)
		{
			sb.append(sep);
			sb.append(edition);
		}
		if(stars>0 && stars<10)
			sb.append('-').append('0').append(stars);
		else if(stars>0)
			sb.append('-').append(stars);
		if(zone!=null && zone.length()>0)
			sb.append('#').append(zone);
		return sb;
	}

	/**
	 * Stars and zone are left out; with no product the result is "".
	 */
	public String toProductEdition()
	{
		if(product!=null && edition!=null)
			return product+'/'+edition;
		if(product!=null)
			return product;
		return "";
	}
	
	public String getStarSuffix()
	{
		if(stars>0 && stars<10)
			return "-0"+stars;
		if(stars>0)
			return "-"+stars;
		return "";
	}
	
	/**
	 * A zero code needs equal product, edition, stars and zone, with null matching only null.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof PubChannel)
			return inclusionCode((PubChannel)obj)==0;
		return false;
	}
}
