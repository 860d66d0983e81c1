/*
 * Checks Prolog2Xml both ways: an element becomes name([...]), with its attributes first as
 * attrib(...) and then its children and text. Text that holds commas, brackets or quotes is put in
 * single quotes, with an inner quote doubled, and it comes back unchanged on the way back to XML.
 */
package moses.member;

import static org.junit.Assert.*;

import org.junit.Test;

public class Prolog2XmlTest {

    @Test
    public void xmlToProlog() {
        // The newline and spaces between tags give no list item.
        assertEquals("a([attrib(x(1)),b([hi]),c([])])",
            Prolog2Xml.XML2Prolog("<a x=\"1\">\n <b>hi</b><c/></a>"));
    }

    @Test
    public void delimitersInTextComeBack() {
        String prolog = Prolog2Xml.XML2Prolog("<a x=\"f(1)\"><b>yes, (it's) [so]</b><c>x</c></a>");
        assertEquals("a([attrib(x('f(1)')),b(['yes, (it''s) [so]']),c([x])])", prolog);
        String xml = Prolog2Xml.Prolog2XML(prolog);
        assertTrue(xml, xml.contains("<a x=\"f(1)\"><b>yes, (it's) [so]</b><c>x</c></a>"));
    }

    @Test
    public void prologToXml() {
        String xml = Prolog2Xml.Prolog2XML(" msg([attrib(to(bob)),body([hello]),list([item([1]),item([2])])])");
        assertTrue(xml, xml.contains("<msg to=\"bob\"><body>hello</body><list><item>1</item><item>2</item></list></msg>"));
    }
}
