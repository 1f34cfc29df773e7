/*
 * Replaces each {...} section of a path with a resolved value and copies the text between sections
 * unchanged. A section holding just a name is looked up as a variable. A section of the form
 * name:format first resolves the name to a current object, then evaluates the format as XPath when
 * that object is a DOM Document, or as an Expression otherwise.
 */
package com.evmefen.siteconfig.varresolver;

import com.evmefen.wa.util.Dom;

import org.w3c.dom.Document;

public class PathResolver 
{
	private BasePathResolverContext m_context;
	
	public PathResolver()
	{
		m_context = new BasePathResolverContext();
	}
	
	public PathResolver(BasePathResolverContext context)
	{
		m_context = context;
	}
	
	public BasePathResolverContext getContext()
	{
		return m_context;
	}
	
	public String resolve(String pathString) throws Exception
	{
		return resolve(pathString, null);
	}
	
	public String resolve(String pathString, VariableMap variables) throws Exception
	{
		if ( pathString==null )
			throw new Exception("Null pathString");
		
		// replace {name[:expression]} expression with the variable resolution
		StringBuffer path = new StringBuffer(pathString.length()*2);
	    
	    /* parse extended expressions */
		int openIndex = 0;
		int closeIndex = -1;
	    // closeIndex starts at -1, so the first search begins at 0 and, with no braces, the final
	    // append copies the whole string; for "/a/{username}/b" the loop appends "/a/", then the
	    // value, then "/b".
	    while( (openIndex=pathString.indexOf('{',closeIndex+1))>=0 ) 
	    {
	    	// append the section from the last closing bracket or the beginning
	    	path.append(pathString.substring(closeIndex+1,openIndex));
	    	
	    	// The first '}' after the '{' closes the section, so braces do not nest: "{a{b}}"
	    	// evaluates "a{b" and copies the trailing '}' as text.
	    	closeIndex = pathString.indexOf('}',openIndex+1);
	    	if ( closeIndex==-1 )
	    	{
	    		throw new Exception("Bracket not closed at " + openIndex );
	    	}
	    	
	    	String extendedExpression = pathString.substring(openIndex+1, closeIndex);
	    	String value;
	    	if (  (value = resolveExtendedExpression(extendedExpression, variables))!=null )
	    		path.append(value);
	    }
	    
	    // append the last section of the string after the latest closing bracket or the whole string
	    path.append(pathString.substring(closeIndex+1));
	    
	    return path.toString();
	}
	
	private String resolveExtendedExpression(String extendedExpression, VariableMap variables) throws Exception
	{
		if ( extendedExpression.trim().length()==0 )
			return null; // nothing to do
		
		int separatorIndex = extendedExpression.indexOf(':');
		Object value = null;
		// Only the first ':' splits; any further colons belong to the format, and the name is
		// trimmed while the format is not.
		if ( separatorIndex>=0 )
		{
			String contextVariableName = extendedExpression.substring(0, separatorIndex).trim();
			String formatExpression = extendedExpression.substring(separatorIndex+1);
			
			Object currentObject =  m_context.resolveVariable(contextVariableName, null, variables);
			if ( currentObject instanceof Document )
			{
				Document document = (Document)currentObject;
				value = Dom.evaluateXPathToString(document, formatExpression);
			}
			else
			{
				Expression expression = new Expression(formatExpression);
				value = expression.evaluate(m_context, currentObject, variables);
			}
		}
		else
		{
			String variableName = extendedExpression.trim();
			value = m_context.resolveVariable(variableName, null, variables);
		}
		
		// Blank sections and null values both append nothing to the path.
		return value!=null ? value.toString() : null;
	 }
}
