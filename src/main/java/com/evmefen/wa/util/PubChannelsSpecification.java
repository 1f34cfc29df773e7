/*
 * Turns a comma-separated channel list into an array of PubChannel plus a flag for accepting more
 * specific channels. Entries starting with '!' are dropped. Each other entry is tokenised on '/'
 * and '#' with the separators kept: the token after '/' is the edition and the token after '#' is
 * the zone. A "*" after either separator sets the flag for the whole list instead. Null or empty
 * input leaves the array null and sets the flag true.
 */
package com.evmefen.wa.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PubChannelsSpecification
{
	private boolean acceptMoreSpecificChannels;
	private PubChannel[] pubChannels;
	
	public PubChannelsSpecification(String channels)
	{
		if(channels!=null && channels.length()>0)
		{
			String[] sa=channels.split("\\s*,\\s*");
			List<PubChannel> l=new ArrayList<PubChannel>();
			
			for(int i=0;i<sa.length;i++)
			{
				String s=sa[i];
				if(s.length()>0 && s.charAt(0)!='!')
				{
					StringTokenizer stok=new StringTokenizer(s,"/#",true);
					if(stok.hasMoreTokens())
					{
						String prod=stok.nextToken();
						String ed=null;
						String z=null;

						while(stok.hasMoreTokens())
						{
							String sep=stok.nextToken();
							// A separator with nothing after it is ignored; a repeated separator
							// overwrites the earlier value.
							if(stok.hasMoreTokens())
							{
								String tok=stok.nextToken();
								if(tok.equals("*"))
									acceptMoreSpecificChannels=true;
								else if(sep.equals("/") && tok.length()>0)
									ed=tok;
								else if(sep.equals("#") && tok.length()>0)
									z=tok;
							}
						}
						l.add(new PubChannel(prod,ed,z));
					}
				}
			}
			
			pubChannels=l.toArray(new PubChannel[l.size()]);
		}
		else
		{
			pubChannels=null;
			acceptMoreSpecificChannels=true;
		}
	}

	public boolean getAcceptMoreSpecificChannels()
	{
		return acceptMoreSpecificChannels;
	}

	public void setAcceptMoreSpecificChannels(boolean acceptMoreSpecificChannels)
	{
		this.acceptMoreSpecificChannels=acceptMoreSpecificChannels;
	}

	public PubChannel[] getPubChannels()
	{
		return pubChannels;
	}

	public void setPubChannels(PubChannel[] pubChannels)
	{
		this.pubChannels=pubChannels;
	}
}
