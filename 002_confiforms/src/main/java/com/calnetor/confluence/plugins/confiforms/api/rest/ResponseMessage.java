/*
 * Wraps one string as a JAXB root element named result, with the field written as an XML attribute
 * because access is by field; create is the only way to build one outside the class.
 */
package com.calnetor.confluence.plugins.confiforms.api.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseMessage {
    @XmlAttribute
    private String result;

    /**
     * The constructors are private, so callers can only get instances from create.
     */
    private ResponseMessage() {
    }

    private ResponseMessage(String result) {
        this.result = result;
    }

    public static ResponseMessage create(String result) {
        return new ResponseMessage(result);
    }

    public String getResult() {
        return result;
    }

    /**
     * Labels the field as value, not result, in the text it returns; e.g. create("ok") gives
     * ResponseMessage{value='ok'}.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ResponseMessage{");
        sb.append("value='").append(result).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
