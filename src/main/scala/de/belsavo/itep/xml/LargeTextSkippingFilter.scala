package de.belsavo.itep.xml

import javax.xml.stream._
import javax.xml.stream.events._

/**
 * The implemented event filter ignores textual data in elements that
 * can potentially contain a large amount of text (description, remark).
 */
class LargeTextSkippingFilter extends EventFilter {

  /** True after a skippable element has started, until the next end element. */
  var inSkippableElement = false;
  
  /** Counts the end elements seen while skipping is enabled. */
  var skipped = 0;

  /** Counts the trimmed characters that were skipped. */
  var characters = 0;

  /** 
   * Evaluates the de.belsavo.itorx.SlimParser.skipTextualElements property. If true (ignoring case) the text in 
   * textual elements (description, remark) will be omitted.
   */
  val shouldSkip = 
    // Boolean.valueOf yields true only for "true" in any case; any other value disables skipping.
    java.lang.Boolean.valueOf(System.getProperty("de.belsavo.itorx.SlimParser.skipTextualElements", "false"));

  final override def accept( event : XMLEvent) : Boolean = {
	if( shouldSkip) {
	  if( event.isStartElement() && isSkippableElement( event.asStartElement)) 
	    inSkippableElement = true;
	  else
	  // Any end element clears the flag, including a nested child's end element.
	  if( event.isEndElement()) {
	    inSkippableElement = false; skipped += 1;
	  }
	  
	  // Only character events are dropped, so start and end tags still pass.
	  val inSkippableText = inSkippableElement && event.isCharacters();
	  if( inSkippableText)
	    // Whitespace-only text adds zero because the length is taken after trimming.
	    characters += event.asCharacters.getData.trim.length;
	  !inSkippableText;
	}
	else
	  true;
  }
  
  private def isSkippableElement( el : StartElement) = 
    el.asStartElement.getName().getLocalPart() match {
  	  case "description" => true
  	  case "remark" => true
  	  case _ => false
  	}
}
