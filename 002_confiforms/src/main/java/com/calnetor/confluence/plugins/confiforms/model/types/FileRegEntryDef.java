/*
 * Renders and resolves a form field whose stored value lists uploaded Confluence attachments. The
 * stored value is parsed into MultiValueRow entries, each holding an attachment id either in an
 * "id" attribute or, in older values, as the bare numeric value, plus optional "version" and
 * "contentType" attributes. Editing and viewing both go through asPreview and
 * processItemsForPreview. These call loadAttachment to resolve each id and version through the
 * AttachmentManager from userServiceContext, then emit an image thumbnail or a download link per
 * file. Link data attributes need confiFormsPage, set through setConfiFormsPage, to name the
 * containing page, and getParameterValue turns submitted request parameters back into storage
 * form.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Definitions of this type report themselves as file and auto fields, accept any value in
 * isLegalValue and ask for initialization; the private display flags below are changed only
 * through their setters.
 */
public class FileRegEntryDef extends MultiValueSupportRegEntryDef {

    /**
     * Attribute names used on stored rows; the content type, id and version keys are read when
     * rendering and are also collected from request parameters in getAttributesMap.
     */
    public static final String METADATA_CT = "contentType";
    public static final String METADATA_VERSION = "version";
    public static final String METADATA_ATTACH_ID = "id";
    public static final String METADATA_FILENAME = "name";
    public static final String METADATA_PATH = "path";

    /**
     * Form page whose original content entity supplies the default container id and version for
     * link attributes; it is also handed on by toAttachmentPickerDef.
     */
    protected ConfiFormsPage confiFormsPage;

    /**
     * Optional value for the file input's accept attribute; a blank pattern leaves the attribute
     * out.
     */
    private String acceptPattern;

    private boolean fancy;

    /**
     * When true, images are listed as links like other files rather than as 100px thumbnails.
     */
    private boolean showImagesAsLinks;

    /**
     * When true, stored versions are ignored: extractAttachmentVersion yields 0 and loadAttachment
     * returns the current attachment whatever version was requested.
     */
    private boolean useAlwaysLatestAttachmentVersion;

    /**
     * Affects read-only view only: true renders plain links without the data-linked-resource
     * attributes.
     */
    private boolean simpleDownloadOnView = false;

    public FileRegEntryDef(String name, String title, String description, String placeholder,
            boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // Edit mode lists existing files with delete buttons and plain links, then a file input
        // allowing multiple selection; the fancy variant wraps the input in a label carrying the
        // button text.
        return asPreview(value, css, true, true, false)
                + (fancy ? "<label class=\"ffi\" data-ffi-button-text=\"Browse\">\n"
                + "<input data-ct=\"fancy\" type=\"file\" " + getCssAsStyle(css) + " id=\"i_" + name + "\" name=\"" + name
                + "\" aria-label=\"" + GeneralUtils.escapeXml(title) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\" " + getAcceptAttribute() + " multiple>\n" + "</label>"
                : "<input " + getCssAsStyle(css) + " type=\"file\" id=\"i_" + name + "\" name=\"" + name
                        + "\" size=\"15\" class=\"file up-file\" title=\"" + GeneralUtils.escapeXml(title) + "\" " + getAcceptAttribute() + " multiple/>");
    }

    private String getAcceptAttribute() {
        // A blank pattern yields an empty string so no attribute is emitted; otherwise the pattern
        // passes through xssSafe before being quoted.
        if (StringUtils.isBlank(acceptPattern)) {
            return "";
        }

        return " accept=\"" + GeneralUtils.xssSafe(acceptPattern) + "\"";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // View mode never shows delete buttons; simpleDownloadOnView decides whether links carry
        // the richer data attributes.
        return asPreview(value, css, false, simpleDownloadOnView, withDescriptionAsTooltip);
    }

    /**
     * Builds up the HTML representation for a file input field with files to choose from already listed as links. The additional closer shows an 'X' next
     * to a file name that can be clicked to remove that file from the set.
     *
     * @param value The value for the input field.
     * @param css The CSS style/classes for the HTML elements.
     * @param withCloser If set add small 'X' (close button) next to each file entry
     * @return The HTML code representing the files in the field and their download links.
     */
    String asPreview(String value, String css, boolean withCloser, boolean simpleDownload, boolean withDescriptionAsTooltip) {
        // A blank stored value renders nothing, not even the surrounding preview block.
        if (!StringUtils.isBlank(value)) {
            MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false);

            return processItemsForPreview(vals, css, withCloser, simpleDownload, withDescriptionAsTooltip);
        } else {
            return "";
        }
    }

    String processItemsForPreview(MultiValueRow[] vals, String css, boolean withCloser, boolean simpleDownload,
            boolean withDescriptionAsTooltip) {
        StringBuilder sb = new StringBuilder();

        // A null array produces an empty string, while an empty array still yields the wrapper div
        // with its id.
        if (vals != null) {
            sb.append("<div ").append(getTooltip(withDescriptionAsTooltip))
                    .append(" class=\"cf_file_preview_block\" id=\"i_file_preview_").append(name).append("\">");

            for (MultiValueRow multiValueRow : vals) {
                String val = multiValueRow.getValue();

                // The id attribute takes precedence, and a bare numeric value is the older format;
                // rows with neither, or with a blank id, produce no output.
                String fileId = multiValueRow.hasAttributeValue(METADATA_ATTACH_ID) ? multiValueRow.attributeValue(METADATA_ATTACH_ID) : null; // new
                if (fileId == null && NumberUtils.isNumber(val)) {
                    fileId = val; // old style - file id without any attributes
                }

                if (StringUtils.isNotBlank(fileId)) {
                    String ctAttribute = multiValueRow.attributeValue(METADATA_CT);

                    int attachmentVersion = extractAttachmentVersion(multiValueRow);
                    Attachment attachment;
                    try {
                        // loadAttachment parses the id with Long.parseLong, so an id attribute
                        // such as "12a" throws NumberFormatException here and the row is dropped
                        // without output.
                        attachment = loadAttachment(fileId, attachmentVersion);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // Deleted attachments and failed lookups, including a stored version that no
                    // longer exists, fall to the "File not found" branch, which still offers the
                    // delete button so the stale entry can be removed.
                    if (attachment != null && !attachment.isDeleted()) {
                        sb.append("<div class=\"cf_file_preview_item\" id=\"i_file_preview_").append(name).append("_").append(fileId)
                                .append("\" style=\"margin-top:5px;margin-bottom:5px;\">");

                        String path = getAttachmentPath(attachment);

                        // The stored content type is checked first, so a row recorded as image/png
                        // becomes a thumbnail that opens in a dialog on click, unless
                        // showImagesAsLinks forces the link form.
                        if (isPicture(ctAttribute, attachment) && !showImagesAsLinks) {
                            sb.append("<img ").append(prepareCssAsStyleAndCSSClasses(css))
                                    .append(" src=\"")
                                    .append(GeneralUtils.sanitizeImageUrl(path))
                                    .append("\" height=\"100px\" width=\"100px\" onclick=\"showImageInDialog('")
                                    .append(GeneralUtils.escapeXml(path)).append("');\">");
                        } else {
                            // Simple links sanitize the URL for href; the other form escapes it
                            // and adds data attributes from extractAttributes, which are empty if
                            // building them failed.
                            if (simpleDownload) {
                                sb.append("<a href=\"")
                                        .append(GeneralUtils.sanitizeUrl(path))
                                        .append("\" data-file-src=\"")
                                        .append(GeneralUtils.escapeXml(path))
                                        .append("\" target=\"_blank\" style=\"vertical-align:top; display:block;\">");
                            } else {
                                sb.append("<a ")
                                        .append(extractAttributes(multiValueRow, attachment, attachment.getNiceType()))
                                        .append(" href=\"")
                                        .append(GeneralUtils.escapeXml(path))
                                        .append("\" data-file-src=\"")
                                        .append(GeneralUtils.escapeXml(path))
                                        .append("\" target=\"_blank\" style=\"vertical-align:top; display:block;\">");
                            }

                            sb.append("<span ").append(getCSSClasses(css)).append(">")
                                    .append(GeneralUtils.escapeXml(attachment.getFileName())).append("</span>");
                            sb.append("</a>");
                        }

                        // The delete button carries the file id and the version used for the
                        // lookup, which is 0 when no version is stored or latest versions are
                        // forced.
                        if (withCloser) {
                            sb.append("<a class=\"aui-button\" id=\"del_attachment_").append(name).append("_btn\" data-rel=\"")
                                    .append(fileId)
                                    .append("\" data-version=\"").append(attachmentVersion)
                                    .append("\" style=\"vertical-align: top; margin-left:5px;font-size:smaller\" title=\"Delete attachment\"><strong>X</strong></a>");
                        }

                        sb.append("</div>");

                    } else {
                        sb.append("<div class=\"cf_file_preview_item\" id=\"i_file_preview_").append(name).append("_")
                                .append(fileId).append("\" style=\"margin-top:5px;margin-bottom:5px;\">");

                        sb.append("File not found (attachment id = '").append(fileId).append("') ");

                        if (withCloser) {
                            sb.append("<a class=\"aui-button\" id=\"del_attachment_").append(name).append("_btn\" data-rel=\"")
                                    .append(fileId)
                                    .append("\" data-version=\"").append(attachmentVersion)
                                    .append("\" style=\"vertical-align: top; margin-left:5px;font-size:smaller\" title=\"Delete attachment\"><strong>X</strong></a>");
                        }

                        sb.append("</div>");
                    }

                }
            }

            sb.append("</div>");
        }

        return sb.toString();
    }

    /**
     * Missing or non-numeric version attributes become 0 through toInt, and 0 tells loadAttachment
     * to accept the current version; for example a stored "4" gives 4 unless
     * useAlwaysLatestAttachmentVersion is set.
     */
    private int extractAttachmentVersion(MultiValueRow element) {
        try {
            return useAlwaysLatestAttachmentVersion ? 0 : NumberUtils.toInt(element.attributeValue(METADATA_VERSION), 0);
        } catch (Throwable e) {
            return 0;
        }
    }

    private String getAttachmentPath(Attachment attachment) {
        try {
            // The download path is prefixed with the base URL when one is available; if the lookup
            // throws, the bare download path is returned.
            String contextPath = GeneralUtils.getBaseUrl();
            return (StringUtils.isBlank(contextPath) ? "" : contextPath) + attachment.getDownloadPath();
        } catch (Exception e) {
            return attachment.getDownloadPath();
        }
    }

    public void setFancy(boolean fancy) {
        this.fancy = fancy;
    }

    public void setUseAlwaysLatestAttachmentVersion(boolean useAlwaysLatestAttachmentVersion) {
        this.useAlwaysLatestAttachmentVersion = useAlwaysLatestAttachmentVersion;
    }

    public Set<String> getAttachmentIds(String value) {
        // Ids come back in row order with duplicates removed; rows whose id cannot be parsed leave
        // 0 in the array, so "0" can appear in the set.
        long[] attachmentIds = getAttachmentId(value);

        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (long attachmentId : attachmentIds) {
            ids.add(String.valueOf(attachmentId));
        }

        return ids;
    }

    public AttachmentsPickerRegEntryDef toAttachmentPickerDef() {
        // Copies this field's configuration, page and service context into an attachments picker
        // definition with the same name.
        AttachmentsPickerRegEntryDef attachmentsPickerRegEntryDef = new AttachmentsPickerRegEntryDef(getName(), getTitle(), getDescriptionRawValue(),
                getPlaceholder(),
                isRequired(), getCss(), getValidation(), getValidationMessage(), strictValidation, restrictions);
        attachmentsPickerRegEntryDef.setConfiFormsPage(confiFormsPage);
        attachmentsPickerRegEntryDef.userServiceContext = userServiceContext;
        return attachmentsPickerRegEntryDef;
    }

    /**
     * Immutable pair of a content id and version, used for the container attributes on download
     * links.
     */
    protected static class PageAndVersion {

        private final long pageId;

        private final int version;

        PageAndVersion(final long pageId, final int pageVersion) {
            this.pageId = pageId;
            this.version = pageVersion;
        }

        public static PageAndVersion create(final long pageId, final int pageVersion) {
            return new PageAndVersion(pageId, pageVersion);
        }

        public long getPageId() {
            return pageId;
        }

        public int getVersion() {
            return version;
        }
    }

    protected PageAndVersion getPageAndVersion() {
        // Throws if confiFormsPage was never set; extractAttributes catches that and drops the
        // attributes.
        return PageAndVersion.create(confiFormsPage.getOriginalCEO().getId(), confiFormsPage.getOriginalCEO().getVersion());
    }

    private String extractAttributes(MultiValueRow multiValueRow, Attachment attachment, String attachmentNiceType) {
        try {
            // data-linked-resource-id="{ATTACHMENT_ID}" data-linked-resource-version="{ATTACHMENT_VERSION}" data-linked-resource-type="{eg.
            // "attachment"}" data-linked-resource-default-alias="{file name}" data-nice-type="{PDF Document}"
            // data-linked-resource-content-type="{application/PDF}"
            // data-linked-resource-container-id="{CONTENT_ID}" data-linked-resource-container-version="{CONTENT_VERSION}"


            PageAndVersion pv = getPageAndVersion(); // the current page for whom edit is requested (e.g., macro being edited)
            // When the attachment lives on a different page than the form, that page's id and
            // version are used; for example form page 100 with an attachment on page 200 version 7
            // gives container 200, version 7.
            if (attachment != null && attachment.getContainer() != null && attachment.getContainer().getId() != pv.getPageId()) {
                pv = new PageAndVersion(attachment.getContainer().getId(),
                        attachment.getContainer().getVersion());
            }

            // A stored version that is 0, missing or not numeric is replaced by the attachment's
            // own version, and a blank stored content type likewise falls back to the
            // attachment's.
            long attachmentVersion = NumberUtils.toLong(multiValueRow.attributeValue(METADATA_VERSION), 0);
            if (attachmentVersion == 0) {
                attachmentVersion = attachment == null ? 0 : getAttachmentVersion(attachment);
            }
            String attachmentContentType = multiValueRow.attributeValue(METADATA_CT);
            if (StringUtils.isBlank(attachmentContentType)) {
                attachmentContentType = attachment == null ? "" : getAttachmentContentType(attachment);
            }

            // Without an attachment the id is parsed from the id attribute, which throws when it
            // is missing; any exception returns an empty string so the link still renders, only
            // without these attributes.
            return getAttributes(attachment == null ? Long.parseLong(multiValueRow.attributeValue(METADATA_ATTACH_ID)) : attachment.getId(),
                    attachmentVersion,
                    multiValueRow.getValue(), attachmentNiceType, attachmentContentType, pv.getPageId(), pv.getVersion());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Failures reading the content type are logged and treated as an empty, unknown type.
     */
    private String getAttachmentContentType(Attachment attachment) {

        try {
            return attachment.getContentType();
        } catch (Throwable e) {
            ConfiLogger.log("Could not get content type for " + attachment, e);
            return "";
        }

    }

    /**
     * Failures are logged and reported as version 0, which then matches a requested version of 0
     * in loadAttachment.
     */
    private int getAttachmentVersion(Attachment attachment) {

        try {
            return attachment.getVersion();
        } catch (Throwable e) {
            ConfiLogger.log("Could not get attachment version for " + attachment, e);
            return 0;
        }

    }

    /**
     * Builds the data-* attribute string laid out in extractAttributes; the content type is
     * written twice, as data-linked-resource-content-type and as data-mime-type.
     */
    private String getAttributes(long attachmentId, long attachmentVersion, String attachmentName, String attachmentNiceType,
            String attachmentContentType, long pageId, long pageVersion) {
        return " data-linked-resource-id=\"" + attachmentId +
                "\" data-linked-resource-version=\"" + attachmentVersion +
                "\" data-linked-resource-type=\"" + "attachment" +
                "\" data-linked-resource-default-alias=\"" + GeneralUtils.escapeXml(attachmentName) +
                "\" data-nice-type=\"" + attachmentNiceType +
                "\" data-linked-resource-content-type=\"" + GeneralUtils.escapeXml(attachmentContentType) +
                "\" data-mime-type=\"" + GeneralUtils.escapeXml(attachmentContentType) +
                "\" data-linked-resource-container-id=\"" + pageId +
                "\" data-linked-resource-container-version=\"" + pageVersion + "\"";
    }

    /**
     * Only image/jpg, image/jpeg, image/png and image/gif count, compared case-insensitively. A
     * non-blank stored content type decides alone, so a row stored as application/pdf is never a
     * picture; the attachment's media type is used only when nothing is stored, and with neither
     * the result is false.
     */
    public static boolean isPicture(String attributeValue, Attachment attachment) {
        if (StringUtils.isNotBlank(attributeValue)) {
            // we already have
            return "image/jpg".equalsIgnoreCase(attributeValue) ||
                    "image/jpeg".equalsIgnoreCase(attributeValue) ||
                    "image/png".equalsIgnoreCase(attributeValue) ||
                    "image/gif".equalsIgnoreCase(attributeValue);
        } else if (attachment != null) {
            String value = attachment.getMediaType();
            return "image/jpg".equalsIgnoreCase(value) ||
                    "image/jpeg".equalsIgnoreCase(value) ||
                    "image/png".equalsIgnoreCase(value) ||
                    "image/gif".equalsIgnoreCase(value);
        }

        return false;
    }

    @Override
    public String getParameterValue(String key, Map parameters) {
        // The submitted entry is cast to a String array and serialized by toStorage together with
        // metadata gathered for the same key; an absent key gives null.
        if (parameters.containsKey(key)) {
            return toStorage((String[]) parameters.get(key), getAttributesMap(key, parameters));
        }

        return null;
    }

    private Map<String, String> getAttributesMap(String key, Map parameters) {
        LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        // Gathers content type, id and version metadata for the field key in that order, which the
        // linked map preserves.
        findAttribute(key, METADATA_CT, parameters, attributes);
        findAttribute(key, METADATA_ATTACH_ID, parameters, attributes);
        findAttribute(key, METADATA_VERSION, parameters, attributes);

        return attributes;
    }

    @Override
    public boolean isFile() {
        return true;
    }

    @Override
    public boolean isAutoField() {
        return true;
    }

    @Override
    public String getType() {
        return "file";
    }

    /**
     * One slot per row in row order: the id attribute when non-blank, otherwise the row value
     * parsed as a long. A row that fails to parse stays 0 rather than being removed, so the array
     * length equals the row count.
     */
    public static long[] getAttachmentId(String fieldValue) {
        MultiValueRow[] vals = MultiValueHolder.getMultiValueRows(fieldValue, false);
        long[] ids = new long[vals.length];
        for (int i = 0; i < vals.length; i++) {
            try {
                MultiValueRow element = vals[i];

                String idAttributeValue = element.attributeValue(METADATA_ATTACH_ID);

                if (StringUtils.isBlank(idAttributeValue)) {
                    ids[i] = Long.parseLong(element.getValue());
                } else {
                    ids[i] = Long.parseLong(idAttributeValue);
                }
            } catch (Exception e) {
                // silently ignore
            }
        }

        return ids;
    }

    /**
     * Returns the first row's value as stored, which for old-style rows is the numeric id; blank
     * input or no rows gives an empty string.
     */
    public static String getAttachmentName(String fieldValue) {
        if (StringUtils.isNotBlank(fieldValue)) {
            MultiValueRow[] vals = MultiValueHolder.getMultiValueRows(fieldValue, false);
            if (vals.length > 0) {
                MultiValueRow element = vals[0];
                return element.getValue(); // todo check it its file name and not path
            }
        }

        return "";
    }

    /**
     * Drops rows whose id attribute equals the given id. Rows without an id attribute, including
     * old-style numeric values, are kept, and a blank attachmentId keeps every row; the remaining
     * rows are written back with MultiValueRow.asXML.
     */
    public static String removeAttachment(String fieldValue, String attachmentId) {
        MultiValueRow[] elements = MultiValueHolder.getMultiValueRows(fieldValue, false);
        List<MultiValueRow> processed = new ArrayList<>();

        for (MultiValueRow multiValueRow : elements) {
            String fileId = multiValueRow.hasAttributeValue(METADATA_ATTACH_ID) ? multiValueRow.attributeValue(METADATA_ATTACH_ID) : null; // new
            if (StringUtils.isBlank(attachmentId) || !attachmentId.equals(fileId)) {
                processed.add(multiValueRow);
            }
        }

        return MultiValueRow.asXML(processed);
    }

    public void setConfiFormsPage(ConfiFormsPage confiFormsPage) {
        this.confiFormsPage = confiFormsPage;
    }

    @Override
    public int getHeight() {
        return 90;
    }

    /**
     * Reads the whole attachment stream into memory, closing it in every case; an IOException
     * yields an empty array.
     */
    private byte[] readAttachmentData(Attachment attachment) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream attachmentData = null;

            try {
                attachmentData = userServiceContext.getAttachmentManager().getAttachmentData(attachment);
                bos.write(attachmentData);

                return bos.toByteArray();
            } finally {
                if (attachmentData != null) {
                    IOUtils.closeQuietly(attachmentData);
                }
            }
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * The id is parsed with Long.parseLong, so a non-numeric id throws NumberFormatException to
     * the caller, which processItemsForPreview relies on to skip the row.
     */
    Attachment loadAttachment(String attachmentIdAsString, long attachmentVersion) {
        AttachmentManager attachmentManager = userServiceContext.getAttachmentManager();

        Attachment attachment = GeneralUtils.getAttachment(attachmentManager, Long.parseLong(attachmentIdAsString));

        // The current attachment is returned when its version equals the requested one or when
        // latest versions are forced.
        if (attachment != null &&
                (attachmentVersion == getAttachmentVersion(attachment) || useAlwaysLatestAttachmentVersion)) {
            return attachment;
        } else {
            // let's try to load attachment version
            try {
                // Otherwise a positive version is looked up in the attachment's history; for
                // example a stored version 3 while the current one is 5 returns the version-3
                // entry, and a failure listing versions is only logged.
                if (attachment != null && attachmentVersion > 0) {
                    List<Attachment> allVersions = attachmentManager.getAllVersions(attachment);
                    for (Attachment attachmentVersionNew : allVersions) {
                        if (getAttachmentVersion(attachmentVersionNew) == attachmentVersion) {
                            return attachmentVersionNew;
                        }
                    }
                }
            } catch (Throwable e) {
                ConfiLogger.log("Failed to load attachment versions for attachment: " + attachment + " Attachment ID = '"
                        + attachmentIdAsString + "', Attachment version to load = " + attachmentVersion);
            }
        }

        // A positive version that was not found gives null, shown as not found in the preview;
        // version 0 falls back to the current attachment, which may itself be null.
        return attachmentVersion > 0 ? null : attachment;
    }

    public Attachment getAttachment(MultiValueHolder multiValueHolder, int index) {
        // Works on the holder's string form re-parsed into rows; an index out of range or a
        // failing lookup returns null.
        MultiValueRow[] elements = MultiValueHolder.getMultiValueRows(multiValueHolder.toString(), false);

        try {
            MultiValueRow element = elements[index];

            long attachmentId = getAttachmentId(element);

            return loadAttachment(String.valueOf(attachmentId), extractAttachmentVersion(element));
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] getAttachmentData(Object attachment) {
        // Anything other than an Attachment, including null, yields an empty array.
        return attachment instanceof Attachment ? readAttachmentData((Attachment) attachment) : new byte[0];
    }

    public void setAcceptPattern(String acceptPattern) {
        this.acceptPattern = acceptPattern;
    }

    public List<Attachment> getAttachments(MultiValueHolder multiValueHolder) {
        List<Attachment> attachments = new ArrayList<>();
        MultiValueRow[] elements = MultiValueHolder.getMultiValueRows(multiValueHolder.toString(), false);

        for (MultiValueRow element : elements) {
            long attachmentId = getAttachmentId(element);
            // Ids of 0 or less, from missing or unparseable ids, are skipped along with failed
            // lookups, so the list keeps row order but can be shorter than the row count.
            if (attachmentId > 0) {
                try {
                    Attachment attachment = loadAttachment(String.valueOf(attachmentId), extractAttachmentVersion(element));
                    if (attachment != null) {
                        attachments.add(attachment);
                    }
                } catch (Exception e) {
                    // skip
                }
            }
        }

        return attachments;
    }

    protected long getAttachmentId(MultiValueRow rowValue) {
        // Old-style rows hold the id as the value itself; in both forms a missing or non-numeric
        // id becomes 0.
        if (!rowValue.hasAttributeValue(METADATA_ATTACH_ID)) { // old style - just a number
            return NumberUtils.toLong(rowValue.getValue(), 0);
        }

        return NumberUtils.toLong(rowValue.attributeValue(METADATA_ATTACH_ID), 0);
    }

    @Override
    public boolean isLegalValue(String value) {
        return true;
    }

    public void setShowImagesAsLinks(boolean showImagesAsLinks) {
        this.showImagesAsLinks = showImagesAsLinks;
    }

    public void setSimpleDownloadOnView(boolean simpleDownloadOnView) {
        this.simpleDownloadOnView = simpleDownloadOnView;
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }
}
