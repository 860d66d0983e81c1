package moses.member;

import static org.junit.Assert.*;

import org.junit.Test;

public class Prolog2XmlTest {

    @Test
    public void xmlToProlog() {
        assertEquals("a([attrib(x(1)),b([hi]),c([])])",
            Prolog2Xml.XML2Prolog("<a x=\"1\">\n <b>hi</b><c/></a>"));
    }

    @Test
    public void prologToXml() {
        String xml = Prolog2Xml.Prolog2XML(" msg([attrib(to(bob)),body([hello]),list([item([1]),item([2])])])");
        assertTrue(xml, xml.contains("<msg to=\"bob\"><body>hello</body><list><item>1</item><item>2</item></list></msg>"));
    }
}
