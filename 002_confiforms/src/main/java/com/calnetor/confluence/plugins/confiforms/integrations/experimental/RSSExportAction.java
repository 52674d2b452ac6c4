/*
 * Serves one form's stored records as a syndication feed (RSS 2.0 unless another feed type is
 * set). execute reads the request parameters and requires three entry field names that must match
 * the form's field definitions. It then checks rights, loads the records, and filters, narrows,
 * flattens, sorts and limits them. Each record becomes one feed entry. Feed title, description and
 * link come from the setters or fall back to the page. The response body is left in the inherited
 * readyHtml field, and the action returns SUCCESS or ERROR.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.ExportAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONObject;

/**
 * Relies on ExportAction for the parameter, page, rights and header helpers, the injected managers
 * and the readyHtml field it fills.
 */
public class RSSExportAction extends ExportAction {

  /**
   * Passed unchanged to SyndFeed.setFeedType, which decides the XML format SyndFeedOutput writes.
   */
  private String feedType = "rss_2.0";
  private String feedTitle;
  private String feedDescription;
  private String feedLink;
  private String entryTitleField;
  private String entryDescriptionField;
  private String entryLinkField;

  public void setFeedType(String feedType) {
    this.feedType = feedType;
  }

  public void setFeedTitle(String feedTitle) {
    this.feedTitle = feedTitle;
  }

  public void setFeedDescription(String feedDescription) {
    this.feedDescription = feedDescription;
  }

  public void setFeedLink(String feedLink) {
    this.feedLink = feedLink;
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public String execute() throws Exception {

    ConfiLogger.log(
            "Executing 'export-to-rss.action' with params: "
            + GeneralUtils.dumpParameters(GeneralUtils.getRequest())
            + " by user = "
            + AuthenticatedUserThreadLocal.getUsername()
    );

    String formName = getParameterValue("f");
    String pageId = getParameterValue("pageId");
    String query = getParameterValue("q");
    boolean flatten = Boolean.parseBoolean(getParameterValue("flatten"));
    String sort = getParameterValue("sort");
    int limitBy = NumberUtils.toInt(getParameterValue("limit"), 0);

    // Each of the three blank checks overwrites readyHtml. When several names are missing, only
    // the last message (entryLinkField) remains, and any message stops the export below.
    entryTitleField = getParameterValue("entryTitleField");
    if (StringUtils.isBlank(entryTitleField)) {
      readyHtml = "You are missing 'entryTitleField' parameter";
    }

    entryDescriptionField = getParameterValue("entryDescriptionField");
    if (StringUtils.isBlank(entryDescriptionField)) {
      readyHtml = "You are missing 'entryDescriptionField' parameter";
    }

    entryLinkField = getParameterValue("entryLinkField");
    if (StringUtils.isBlank(entryLinkField)) {
      readyHtml = "You are missing 'entryLinkField' parameter";
    }

    // Work starts only with a form name and no parameter message. Otherwise control drops to the
    // plain-text ERROR at the end.
    if (!StringUtils.isBlank(formName) && StringUtils.isBlank(readyHtml)) {
      try {
        AbstractPage page = getContentPage(pageId);

        UserServiceContext userServiceContext = createUserServiceContext(
                ConfiFormsPage.create(page, getPage(), formName)
        );

        // Order matters: the description fallback below copies feedTitle, so the title must
        // already be resolved.
        if (StringUtils.isBlank(feedTitle)) {
          // if blank then page title will be used
          feedTitle = page.getTitle();
        }
        if (StringUtils.isBlank(feedDescription)) {
          // if blank then feed title will be used
          feedDescription = feedTitle;
        }
        if (StringUtils.isBlank(feedLink)) {
          // The base URL and the page path are joined as they are, with no separator added.
          String contextPath = GeneralUtils.getBaseUrl();
          // if blank then page link will be used
          feedLink = contextPath + page.getUrlPath();
        }

        // Users with super rights skip both the export-allowed check and the view-rights check.
        boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);

        // Wraps the single form and page pair in a one-element list, the form isExportAllowed
        // takes.
        List<Form2Export> f2e = Collections.nCopies(1, new Form2Export(formName, page));
        if (isAdmin || (isExportAllowed(f2e) && isWithViewRights(page, formName, userServiceContext))) {

          DefaultConversionContext conversionContext = new DefaultConversionContext(
                  page.toPageContext()
          );

          // Find all field definitions of the form
          List<RegEntryDef> defs = MacroUtils.findFieldDefs(
                  conversionContext, formName, page.getBodyAsString(), userServiceContext, false
          );

          MacroUtils.applyRestrictionsOnFields(
                  defs, permissionManager, userAccessor, AuthenticatedUserThreadLocal.getUsername()
          );

          // These checks also run after the rights checks and keep the same last-message-wins
          // rule. Any unknown name ends in ERROR with a text content type.
          if (RegEntryDef.findDefinition(defs, entryTitleField) == null) {
            readyHtml = "Parameter 'entryTitleField' is incorrect. "
                    + "Could not find the field by name '" + entryTitleField + "'";
          }

          if (RegEntryDef.findDefinition(defs, entryDescriptionField) == null) {
            readyHtml = "Parameter 'entryDescriptionField' is incorrect. "
                    + "Could not find the field by name '" + entryDescriptionField + "'";
          }

          if (RegEntryDef.findDefinition(defs, entryLinkField) == null) {
            readyHtml = "Parameter 'entryLinkField' is incorrect. "
                    + "Could not find the field by name '" + entryLinkField + "'";
          }

          if (StringUtils.isNotBlank(readyHtml)) {
            setHeaders("text", null);
            return ERROR;
          }

          // Prepare filtering matcher
          String filter = GeneralUtils.prepareFilter(query, defs, getPageId(), userServiceContext, null);

          // Get all the records of the specified form
          List<RegEntry> entries = storageManager.findAll(page, formName).getEntries();

          // The filter string is always prepared, but records are matched against it only when a q
          // parameter was sent.
          if (query != null) {
            FilterMatcher fM = new FilterMatcher(defs, userServiceContext);
            entries = fM.matches(entries, filter);
          }

          // Find the definition of the macro on the page
          // (there could be multiple usages of the form)
          List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions(
                  "confiform", page.getBodyAsString(),
            xhtmlUtils, conversionContext, userMacroLibraryManager.getUserMacros(),
                  userServiceContext
          );

          // Read from the confiform macro parameters on the page body. Because the form may appear
          // several times, MacroUtils picks the one for this form name.
          boolean showOnlyOwnRecords = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(
                  macroDefinitions, formName, "showOnlyOwnRecords")
          );

          // Only users without super rights are narrowed to their own records.
          if (!isAdmin) {
            if (showOnlyOwnRecords) {
              // We will show only records created by the current user
              entries = storageManager.filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
            }
          }

          // "flatten" the records if we should do so
          if (flatten) {
            entries = storageManager.flattenEntries(
                    entries, ConfiFormField.toFields(defs), defs, true
            );
          }

          // Sort the records if user has requested sorting
          if (StringUtils.isNotBlank(sort)) {
            StorageManager.sort(entries, sort, defs, userServiceContext);
          }

          // The limit is applied last, after filtering and sorting. A missing or non-numeric limit
          // parameter becomes 0 through NumberUtils.toInt.
          StorageManager.limit(entries, String.valueOf(limitBy));

          SyndFeed feed = new SyndFeedImpl();
          feed.setFeedType(feedType);
          feed.setTitle(feedTitle);
          feed.setLink(feedLink);
          feed.setDescription(feedDescription);

          // Raw list because SyndFeed.setEntries takes an untyped List; this is why execute
          // suppresses the unchecked and rawtypes warnings.
          List feedEntries = new ArrayList();
          for (RegEntry regEntry : entries) {
            SyndEntry entry = new SyndEntryImpl();
            // Title and link are resolved through each field's definition, so values are rendered
            // the way the form defines them rather than read raw.
            entry.setTitle(regEntry.getAdvancedFieldValue(
              entryTitleField, RegEntry.findRegEntryDef(entryTitleField, defs), defs, userServiceContext
            ));
            entry.setLink(regEntry.getAdvancedFieldValue(
              entryLinkField, RegEntry.findRegEntryDef(entryLinkField, defs), defs, userServiceContext
            ));
            // The entry's published date is the record's creation date, not its last change.
            entry.setPublishedDate(regEntry.getDateCreated());
            SyndContent content = new SyndContentImpl();
            RegEntryDef regEntryDef = RegEntry.findRegEntryDef(entryDescriptionField, defs);
            // Marked text/html only when the description field's definition exists and is flagged
            // HTML. A missing definition falls back to text/plain.
            content.setType(regEntryDef != null && regEntryDef.isHtml() ? "text/html" : "text/plain");
            content.setValue(regEntry.getAdvancedFieldValue(
              entryDescriptionField, regEntryDef, defs, userServiceContext
            ));
            entry.setDescription(content);
            feedEntries.add(entry);
          }
          feed.setEntries(feedEntries);


          StringWriter stringWriter = new StringWriter();

          SyndFeedOutput output = new SyndFeedOutput();

          // Serializes the whole feed into the writer as XML in the chosen feed type. A failure
          // here is caught below and reported as ERROR.
          output.output(feed, stringWriter);

          // This is the pure output of the feed document
          readyHtml = stringWriter.toString();

          // Uses the one-argument overload below, which sets an inline disposition.
          setHeaders("application/xml");
        } else {
          // Denied users still get SUCCESS, but with a JSON error body instead of a feed.
          readyHtml = new JSONObject().put("error", "Permission denied").toString();
          setHeaders("application/json;charset=utf-8");
        }

        return SUCCESS;


      } catch (Exception e) {
        // The exception message becomes the body, and control falls through to the plain-text
        // ERROR response.
        readyHtml = e.getMessage();
      }
    }

    // Two-argument overload from ExportAction, shared by every ERROR path.
    setHeaders("text", null);

    return ERROR;
  }

  /**
   * Sets the content type and an inline disposition so the feed is shown rather than downloaded.
   * Nothing happens when no response is bound to the current action context.
   */
  protected void setHeaders(String contentType) {
    HttpServletResponse response = AppActionContext.getResponse();

    if (response != null) {
      response.setHeader("Content-Type", contentType);
      response.setHeader("Content-Disposition", "inline");
    }
  }
}
