/*
 * Expands a template in which '$' starts a variable reference and '%' starts a function call,
 * copying every other character unchanged. evaluate stores the context, current object and
 * variable map in fields. A single left-to-right scan then builds the result, using the shared
 * cursor m_index; each evaluate_* helper reads from the cursor and leaves it just past what it
 * consumed. Variables and functions are resolved through the BasePathResolverContext, and a null
 * result adds nothing to the output.
 */
package com.evmefen.siteconfig.varresolver;

import java.util.ArrayList;
import java.util.List;

class Expression 
{
	private String m_expression;
	private Object m_currentObject;
	private int m_length;
	private BasePathResolverContext m_contex;
	private VariableMap m_variables;
	
	/**
	 * Cursor into m_expression shared by every parsing helper; reset to 0 at the start of each
	 * evaluate_expression.
	 */
	private int m_index;
	
	public Expression(String expression)
	{
		m_expression = expression;
		m_length = expression.length();
	}
	
	/**
	 * Each call overwrites the stored context, current object and variables, so the helpers see
	 * the arguments of the latest call.
	 */
	public String evaluate(BasePathResolverContext context, Object currentObject, VariableMap variables) throws Exception
	{
		m_contex = context;
		m_currentObject = currentObject;
		m_variables = variables;
		
		return evaluate_expression();
	}
	
	private String evaluate_expression() throws Exception
	{
		StringBuffer buffer = new StringBuffer();
		
		m_index = 0;
		while(m_index < m_length)
		{
			char c = m_expression.charAt(m_index);
			// At the top level only '$' and '%' start a computed part; quotes and digits are
			// copied literally, so 'a' and 12 stay plain text here.
			if ( c == '$' || c == '%' )
			{
				Object value = evaluate_computedPart();
				if ( value != null )
					buffer.append(value);
			}
			else
			{
				buffer.append(c);
				m_index++;
			}			
		}
		
		return buffer.toString();
	}
	
	private Object evaluate_computedPart() throws Exception
	{
		char c = m_expression.charAt(m_index);
		switch( c )
		{
		case '$':
			return evaluate_variable();
		case '%':
			return evaluate_function();
		case '\'':
			return evaluate_string();
		// Any other character is read as a decimal number; this branch is reached only for
		// function arguments that do not start with '$', '%' or a quote.
		default:
			return new Integer(evaluate_number());
		}		
	}
	
	private Object evaluate_variable() throws Exception
	{
		// assert c == '$'
		m_index++;
		
		String identifier = collect_identifier();
		Object value = m_contex.resolveVariable(identifier, m_currentObject, m_variables);
		
		return value;
	}
	
	/**
	 * For %f($x,'a',12) the cursor skips '%', reads identifier f and requires '('. It then
	 * evaluates $x, 'a' and 12 in turn, each followed by ',' or ')', and passes the three values
	 * to resolveFunction with the current object. An immediate ')' gives an empty argument array.
	 */
	private Object evaluate_function() throws Exception
	{
		// assert c == '%'
		m_index++;
		
		String identifier = collect_identifier();
		
		char c = m_expression.charAt(m_index);
		m_index++;
		if ( c != '(' )
			throw new Exception("Expected open round bracket at " + m_index + " " + this);
				
		// arguments
		List argumantsList = new ArrayList();
		c = m_expression.charAt(m_index);
		if ( c != ')' )
		{
			while( m_index < m_length )
			{
				Object argument = evaluate_computedPart();
				argumantsList.add(argument);
				
				c = m_expression.charAt(m_index);
				m_index++;
				
				switch(c)
				{
				case ',': // keep evaluating argument
					break;
				case ')': 
					break;
				default: throw new Exception("Unexpected char at " + m_index + " " + this);
				}
				
				if ( c == ')' )
					break;
			}
		}
		else
			m_index++;
			
		Object[] arguments = argumantsList.toArray();
		Object value = m_contex.resolveFunction(identifier, arguments, m_currentObject);
		
		return value;
	}
	
	private String evaluate_string() throws Exception
	{
		// assert c == '\''
		m_index++;
		if ( m_index >= m_length )
			throw new Exception("Unexpected end of expression " + this);
		
		StringBuffer buffer = new StringBuffer();
		char c;
		while(m_index < m_length)
		{
			c = m_expression.charAt(m_index);
			if ( c == '\'' )
				break;
			
			buffer.append(c);
			m_index++;
		}
		m_index++;
		
		return buffer.toString();
	}
	
	private int evaluate_number() throws Exception
	{
		if ( m_index >= m_length )
			throw new Exception("Unexpected end of expression " + this);
		
		StringBuffer buffer = new StringBuffer();
		char c;
		while( m_index < m_length )
		{
			c = m_expression.charAt(m_index);
			if ( !Character.isDigit(c) )
				break;
			
			buffer.append(c);
			m_index++;
		}
		
		return Integer.parseInt(buffer.toString());
	}

	/**
	 * The first character is taken without checking, so in "$-/" the identifier is "-"; after it,
	 * letters, digits and underscores are appended until any other character or the end.
	 */
	private String collect_identifier() throws Exception
	{
		if ( m_index >= m_length )
			throw new Exception("Unexpected end of expression " + this);
		
		StringBuffer buffer = new StringBuffer();
		char c;
		
		c = m_expression.charAt(m_index++);
		buffer.append(c);
		while( m_index < m_length )
		{
			c = m_expression.charAt(m_index);
			if ( !isValidIdentifierCharacter(c) )
				break;
			
			buffer.append(c);
			m_index++;
		}
		
		return buffer.toString();
	}

	private static final boolean isValidIdentifierCharacter(char c)
	{
		return Character.isLetter(c) || Character.isDigit(c) || c=='_';
	}
	
	public String toString()
	{
		return m_expression;
	}
}
