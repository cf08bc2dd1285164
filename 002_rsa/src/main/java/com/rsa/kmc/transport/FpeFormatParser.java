/*
 * Builds a FormatConfig from XML by reading three sections with XPath. The input section under
 * /fpeFormat/input gives the value type, minimum and maximum length, and allowed character
 * classes. The tweakGenMethod element gives the tweak generation method, and the /fpeFormat/output
 * section gives the leading and trailing character counts to retain. resolve parses the text into
 * the document field, and every helper reads that field, so the helpers work only after resolve
 * has set it. An unknown type, character class or method throws CacheFailureException, and an
 * XPath error is rethrown as CacheException.
 */
package com.rsa.kmc.transport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses XML configurations and creates {@link FormatConfig}.
 */
public class FpeFormatParser implements KeyClassResolver {
    
    
    /**
     * Set on each resolve call and read by the helpers, so concurrent resolve calls on one parser
     * would share it.
     */
    private Document document;//input DOM document
    
    /**
     * @param xml representation of {@link FormatConfig}
     */
    @Override
    public FormatConfig resolve(String xml) {
        document = ParseUtil.parseDocument(xml);
        FormatConfig config = new FormatConfig();
        
        // Each of these reads throws on its own invalid section, so the first bad section aborts
        // the whole resolve.
        config.setInputFormat(parseInput());
        config.setTweakGenerationMethod(parseTweakMethod());
        config.setOutputFormat(parseOutput());

        return config;
    }
    
    
    private PasswordFormat parseInput() {
        
        PasswordFormat password = new PasswordFormat();
        
        String type = selectText("/fpeFormat/input/type");
        // Only the exact names FIXED and VARIABLE pass. A missing type element makes selectText
        // return null, which is rejected here too.
        if (ValueType.isValid(type)) {
            password.setName(type);
        } else {
            throw new CacheFailureException("Invalid input type");
        }
        
        String minLength = selectText("/fpeFormat/input/minLength");
        password.setMinLength(ParseUtil.parsePositiveInt(minLength));
        
        String maxLength = selectText("/fpeFormat/input/maxLength");
        password.setMaxLength(ParseUtil.parsePositiveInt(maxLength));
        
        // Each matching type element adds its text. A missing or empty expectedChars list adds no
        // character sets and is not treated as an error.
        List chars = selectNodes("/fpeFormat/input/expectedChars/type");
        for (int i = 0; i < chars.size(); i++) {
            String c = (String)chars.get(i);
            
            if (CharacterClass.isKnownName(c)) {
                 password.addCharacterSet(CharacterClass.valueOf(c));
            } else {
                throw new CacheFailureException("Invalid character type") ;
            }
        }
        
        return password;
    }
    
    private KeyStorageMode parseTweakMethod() {
        
        // The leading // matches tweakGenMethod anywhere in the document, and the first match in
        // document order is used.
        String method = selectText("//tweakGenMethod");
        if (KeyStorageMode.isKnownName(method)) {
            return KeyStorageMode.valueOf(method);
        }
        throw new CacheFailureException("Invalid tweak generation method");
    }
    
    private RetentionSettings parseOutput() {
        
        RetentionSettings output = new RetentionSettings();
        
        String first = selectText("/fpeFormat/output/noOfFirstCharsToRetain");
        // Both output counts are optional, and a missing or blank count is simply not set on the
        // RetentionSettings.
        if (ParseUtil.isNotBlank(first)) {
            output.setFirstCharsToRetain(ParseUtil.parsePositiveInt(first));
        } 
        
        String last = selectText("/fpeFormat/output/noOfLastCharsToRetain");
        if (ParseUtil.isNotBlank(last)) {
            output.setLastCharsToRetain(ParseUtil.parsePositiveInt(last));
        } 
        
        return output;
    }
   
    private List selectNodes(String expression) {

        List nodes = new ArrayList();
        
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        
        try {
            // Text is copied out immediately, so callers get plain strings instead of DOM nodes.
            // The list is empty when nothing matches.
            NodeList list = (NodeList) xPath.evaluate(expression,
                    document, XPathConstants.NODESET);
            
            for (int i = 0; i < list.getLength(); i++) {
               nodes.add(list.item(i).getTextContent());
            }
            
        } catch (XPathExpressionException ex) {
            throw new CacheException(ex.getMessage(), ex);
        }
     
        return nodes;
    }
    
    private String selectText(String expression) {
        
        String text;
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        
        try {
            Node n = (Node) xPath.evaluate(expression, document, XPathConstants.NODE);
            // This is null when no node matches, which lets callers tell a missing element apart
            // from an empty one, whose text is "".
            text = (n != null) ? n.getTextContent() : null;
        } catch (XPathExpressionException ex) {
            throw new CacheException(ex.getMessage(), ex);
        }
     
        return text;
    }

    /**
     * Test drive.
     * @throws Exception 
     */
    public static void demo(String[] args) throws Exception {
        
        // Sample document that contains every element resolve reads.
        StringBuilder input = new StringBuilder();
        input.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        input.append("<fpeFormat>");
        input.append("<tweakGenMethod>SERVER_PER_KEY_</tweakGenMethod>");
        input.append("<input>");
        input.append("<minLength>3</minLength>");
        input.append("<maxLength>6</maxLength>");
        input.append("<expectedChars>");
        input.append("<type>ALPHABETS</type>");
        input.append("<type>NUMBERS</type>");
        input.append("<type>SPECIAL_CHARS</type>");
        input.append("</expectedChars>");
        input.append("</input>");
        input.append("<output>");
        input.append("<noOfFirstCharsToRetain>1</noOfFirstCharsToRetain>");
        input.append("<noOfLastCharsToRetain>2</noOfLastCharsToRetain>");
        input.append("</output>");
        input.append("</fpeFormat>");
        
        new FpeFormatParser();
    }
}
