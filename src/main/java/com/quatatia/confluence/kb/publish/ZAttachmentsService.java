/*
 * Finds which Confluence attachments a page body refers to, and rewrites the body's img and a tags
 * so they point at published copies. Both getAttachments and replaceLinks scan the body with the
 * same tag pattern. Each URL is resolved through getAttachmentFromUrl, which tries several URL
 * shapes in a fixed order against the attachment and page managers. Subclasses supply the actual
 * posting and updating for a target. replaceLinks needs a publish bean whose attachments already
 * carry the Confluence id, base64 content and external URL. Tags that resolve to no attachment may
 * still be rewritten for emoticons and profile pictures when the optional container components
 * exist.
 */
package com.quatatia.confluence.kb.publish;

import com.atlassian.confluence.importexport.resource.ResourceAccessor;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.DefaultAttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.servlet.download.AttachmentUrlParser;
import com.atlassian.spring.container.ContainerManager;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.beans.ZPublishedAttachmentBean;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.utils.AttachmentUtils;
import com.quatatia.confluence.kb.utils.ZEmoticonUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class ZAttachmentsService {

	protected final Logger logger = Logger.getLogger(getClass());

	/**
	 * Captures, in order, the tag name, the text before the URL attribute, the attribute name, the
	 * quoted URL and the rest of the tag. For example, <img class="a" src="/x.png" width="5">
	 * gives img, ' class="a" ', src, /x.png and ' width="5"'. The lazy groups make the URL the
	 * first src or href in the tag, and only double-quoted values match.
	 */
	private Pattern patternUrls = Pattern.compile("<(img|a)(.*?)(src|href)=\"(.*?)\"(.*?)>");
	// /display/confluence/TestOriginal?preview=/2883588/2883601/user-avatar-g.png
	private Pattern patternAtt1 = Pattern.compile("preview=/(\\d+)/(\\d+)/");
	// /download/attachments/2883588/tasks.png
	private Pattern patternAtt5 = Pattern.compile("/download/attachments/(\\d+)/(.*?)(\\?|$)");
	// /attachments/embedded-page/DemoGroupSecond/Comandas/Adventure+Time.png
	private Pattern patternAtt2 = Pattern.compile("/attachments/embedded-page/(\\w+)/(.*?)/(.*?)(\\?|$)");
	// data-linked-resource-id="15042620"
	private Pattern patternAtt3 = Pattern.compile("data-linked-resource-id=\"(\\d+)\"");
	// /download/thumbnails/3145739/food1.jpg?version=1&modificationDate=1543333874000&cacheVersion=1
	private Pattern patternAtt4 = Pattern.compile("/download/thumbnails/(\\d+)/(.*?)(\\?|$)");
	/**
	 * Takes everything after "emoticon " up to the closing quote, so class="emoticon
	 * emoticon-smile" gives emoticon-smile, along with any further classes.
	 */
	private Pattern patternIcon = Pattern.compile("class=\"emoticon\\s(.*?)\"");
	/**
	 * Used with matches(), so the whole name must end in a dot and one of these extensions.
	 */
	private Pattern patternImgs = Pattern.compile("(.*?)\\.(jpg|jpeg|png|gif|bmp)");
	// /download/attachments/1345585/user-avatar.png
	private Pattern patternProfilePicture = Pattern.compile("/download/attachments/(\\d+)/user-avatar");
	// images/icons/profilepics/default.png
	private Pattern patternDefaultProfilePicture = Pattern.compile("images/icons/profilepics/.+");
	
	protected PageManager pageManager;
	protected AttachmentManager attachmentManager;
	protected ZRequestService zRequestService;
	/**
	 * These three are optional container components looked up by name in the constructor. Each
	 * stays null when the lookup returns null, and replaceLinks then skips the branch that needs
	 * it.
	 */
	private AttachmentUrlParser attachmentUrlParser = null;
	private DefaultAttachmentManager defaultAttachmentManager = null;
	private ResourceAccessor resourceAccessor = null;

	public ZAttachmentsService(AttachmentManager attachmentManager, PageManager pageManager, ZRequestService zRequestService) {
		this.attachmentManager = attachmentManager;
		this.pageManager = pageManager;
		this.zRequestService = zRequestService;
		
		// A null result from any lookup simply leaves the matching field null rather than failing
		// construction.
		Object attachmentUrlParserObject = ContainerManager.getComponent("attachmentUrlParser");
		if(attachmentUrlParserObject!=null) {
			this.attachmentUrlParser = (AttachmentUrlParser)attachmentUrlParserObject;
		}
		
		Object defaultAttachmentManagerObject = ContainerManager.getComponent("defaultAttachmentManager");
		if(defaultAttachmentManagerObject!=null) {
			this.defaultAttachmentManager = (DefaultAttachmentManager)defaultAttachmentManagerObject;
		}
		
		Object resourceAccessorObject = ContainerManager.getComponent("resourceAccessor");
		if(resourceAccessorObject!=null) {
			this.resourceAccessor = (ResourceAccessor)resourceAccessorObject;
		}
	}
	
	/**
	 * Define the target interface to post the attachment
	 * @param zPagePublishRequest
	 * @param page
	 * @param bodyHtml
	 * @param map 
	 * @throws Exception 
	 */
	protected abstract void postAttachments(ZPagePublishBean zPagePublishRequest, Page page, String bodyHtml, Map<Long, ZPublishedAttachmentBean> map) throws Exception;
	
	/**
	 * Public entry points are implemented per target; the protected overload above additionally
	 * receives a map keyed by Confluence attachment id.
	 */
	public abstract void postAttachments(ZPagePublishBean zPagePublishRequest, Page page, String bodyHtml) throws Exception;
	
	public abstract void updateAttachments(ZPagePublishBean zPagePublishRequest, Page page, String bodyHtml) throws Exception;

	/**
	 * Collects the attachments to publish: every latest-version attachment of the page, plus any
	 * attachment the body links to, including ones owned by other pages. Tags are recorded only
	 * for body references. So an attachment never linked in the body has no tag entry, and one
	 * linked both as image and as anchor ends up with {IMAGE, ANCHOR}.
	 */
	protected ZFoundAttachmentsResponse getAttachments(Page page, final String bodyHtml) throws Exception {
		
		Map<Long, Attachment> attachmentsRelatedToPage = new HashMap<>();
		Map<Long, Set<AttachmentTag>> attachmentsTagsInBody = new HashMap<>();

		// That have a relationship with this page
		List<Attachment> lstAttachments = page.getLatestVersionsOfAttachments();
		for (Attachment attachment : lstAttachments) {
			if (attachment.isLatestVersion()) {
				attachmentsRelatedToPage.put(attachment.getId(), attachment);
			}
		}

		// that are included in this body, even that are not related with this page.
		// that also have their own relationship.
		List<ZAttachmentWrapper> additionalAttachments = this.getAdditionalAttachments(bodyHtml);
		for (ZAttachmentWrapper zAttachmentWrapper : additionalAttachments) {
			Attachment attachment = zAttachmentWrapper.getAttachment();
			AttachmentTag attachmentTag = zAttachmentWrapper.getAttachmentTag();

			// An id already present from the page keeps its entry, so a body reference only adds
			// attachments the page did not already list.
			if (!attachmentsRelatedToPage.containsKey(attachment.getId())) {
				attachmentsRelatedToPage.put(attachment.getId(), attachment);
			}
			
			// A set per id makes repeated references with the same tag collapse, e.g. three img
			// tags pointing at one file store IMAGE once.
			if (!attachmentsTagsInBody.containsKey(attachment.getId())) {
				attachmentsTagsInBody.put(attachment.getId(), new HashSet<>());
			}
			attachmentsTagsInBody.get(attachment.getId()).add(attachmentTag);
			
		}
		return new ZFoundAttachmentsResponse(attachmentsRelatedToPage, attachmentsTagsInBody);
	}

	/**
	 * It Searches in the html the URLs and the Properties of the Tag
	 * 
	 * @param bodyHtml
	 * @return the list of pairs (AttachmentTag, Attachment) found
	 */
	private List<ZAttachmentWrapper> getAdditionalAttachments(final String bodyHtml) {

		// Holds one entry per matching tag that resolves, so an attachment referenced twice
		// appears twice; getAttachments merges the duplicates by id.
		List<ZAttachmentWrapper> additionalAttachments = new LinkedList<>();

		Matcher match = patternUrls.matcher(bodyHtml);
		while (match.find()) {

			// Group 4 is decoded before the URL shape patterns run; group 5 holds the attributes
			// after the URL, which is where the data-linked-resource-id check looks.
			String foundRef = ZPublishUtils.decodeURL(match.group(4));
			String foundTag = match.group(1);
			AttachmentTag attachmentTag = this.getAttachmentTagFromStringTag(foundTag);
			Attachment foundAttachment = this.getAttachmentFromUrl(foundRef, match.group(5));
			if (foundAttachment != null) {
				additionalAttachments.add(new ZAttachmentWrapper(foundAttachment, attachmentTag));
			}
		}
		return additionalAttachments;
	}

	/**
	 * Compares after toLowerCase; any name other than img or a maps to UNKNOWN.
	 */
	private AttachmentTag getAttachmentTagFromStringTag(String tag) {
		switch (tag.toLowerCase()) {
		case "img":
			return AttachmentTag.IMAGE;
		case "a":
			return AttachmentTag.ANCHOR;
		default:
			return AttachmentTag.UNKNOWN;
		}
	}

	/**
	 * Tries five URL shapes in a fixed order and returns the first attachment found. A shape that
	 * matches but resolves to nothing falls through to the next, and null is returned when none
	 * resolves. Only the data-linked-resource-id check reads otherProperties; all the others read
	 * the decoded URL.
	 */
	private Attachment getAttachmentFromUrl(String url, String otherProperties) {

		Attachment foundAttachment = null;

		logger.info("foundRef: " + url);

		// For preview=/2883588/2883601/ the second number, 2883601, is used as the attachment id;
		// a failed parse or lookup is only logged at debug level.
		Matcher match1 = patternAtt1.matcher(url);
		if (match1.find()) {
			try {
				Long attachId = Long.parseLong(match1.group(2));
				Attachment newAttachment = attachmentManager.getAttachment(attachId);
				if (newAttachment != null) {
					foundAttachment = newAttachment;
					logger.info("foundAttachment pattern 1! " + attachId);
					return foundAttachment;
				}
			} catch (Exception exe) {
				logger.debug("Unable to get pageId from src: " + match1.group(1));
			}
		}
		// The space key is word characters only, and the title stops at the next slash, so
		// /attachments/embedded-page/DOCS/Guide/a.png?x=1 gives DOCS, Guide and a.png.
		Matcher match2 = patternAtt2.matcher(url);
		if (match2.find()) {
			String spaceKey = match2.group(1);
			String title = match2.group(2);
			String nameFile = match2.group(3);
			logger.info("potential attachment found with pattern 2! " + spaceKey + "," + title + "," + nameFile);

			Page refPage = pageManager.getPage(spaceKey, title);
			Attachment foundAttachment1 = this.searchAttachmentByName(refPage, nameFile);
			if (foundAttachment1 != null) {
				logger.info("foundAttachment pattern 2! " + foundAttachment1.getId());
				return foundAttachment1;
			}
		}
		// Because this reads the attributes after the URL, it can find an id even when the URL
		// itself has no recognised shape; an id that fails to parse or load is only logged.
		Matcher match3 = patternAtt3.matcher(otherProperties);
		if (match3.find()) {
			String attachmentId = match3.group(1);
			try {
				Long attachId = Long.parseLong(attachmentId);
				Attachment newAttachment = attachmentManager.getAttachment(attachId);
				if (newAttachment != null) {
					foundAttachment = newAttachment;
					logger.info("foundAttachment pattern 3! " + attachId);
					return foundAttachment;
				}
			}catch(Exception exe) {
				logger.debug("Unable to get attachment from id: " + attachmentId);
			}
		}

		// /download/thumbnails/3145739/food1.jpg?version=1 gives page id 3145739 and file name
		// food1.jpg, which is then looked up among that page's attachments.
		Matcher match4 = patternAtt4.matcher(url);
		if (match4.find()) {
			Page refPage = pageManager.getPage(Long.parseLong(match4.group(1)));
			String nameFile = match4.group(2);
			Attachment foundAttachment1 = this.searchAttachmentByName(refPage, nameFile);
			if (foundAttachment1 != null) {
				logger.info("foundAttachment pattern 4! " + foundAttachment1.getId());
				return foundAttachment1;
			}
		}
		// Works the same way for full download URLs, which are checked only after the thumbnail
		// form; the (\?|$) group cuts off any query string.
		Matcher match5 = patternAtt5.matcher(url);
		if (match5.find()) {
			Page refPage = pageManager.getPage(Long.parseLong(match5.group(1)));
			String nameFile = match5.group(2);
			Attachment foundAttachment1 = this.searchAttachmentByName(refPage, nameFile);
			if (foundAttachment1 != null) {
				logger.info("foundAttachment pattern 5! " + foundAttachment1.getId());
				return foundAttachment1;
			}
		}

		return foundAttachment;
	}

	/**
	 * Compares the URL file name exactly against each latest-version attachment's comparison name
	 * and returns the first match. It returns null when the page is null or nothing matches.
	 */
	private Attachment searchAttachmentByName(Page refPage, String nameFile) {
		if (refPage != null) {
			for (Attachment refAttachment : (List<Attachment>) refPage.getAttachments()) {
				if (refAttachment.isLatestVersion()) {
					if (nameFile.equals(refAttachment.getNameForComparison())) {
						return refAttachment;
					}
				}
			}
		}
		return null;
	}

	/**
	 * isImage("Photo.PNG") is true because the name is lowercased first; "a.png.txt" is false
	 * because matches() needs a listed extension at the very end.
	 */
	protected boolean isImage(String attachName) {
		String lowAttachName = attachName.toLowerCase();
		Matcher matcher = patternImgs.matcher(lowAttachName);
		return matcher.matches();
	}

	/**
	 * Returns the body with each resolvable img or a tag rewritten. A tag that resolves to a
	 * published attachment gets the base64 content for img, or the external URL otherwise.
	 * Unresolved tags may become inline emoticon or profile images. Tags that fit no case stay
	 * unchanged, because appendReplacement and appendTail copy the text between replacements as
	 * is.
	 */
	public String replaceLinks(final String bodyHtml, ZPagePublishBean zPagePublishRequest) {

		Map<Long, ZPublishedAttachmentBean> mapAttachments = new HashMap<>();
		for (ZPublishedAttachmentBean zdAttachment : zPagePublishRequest.getAttachments()) {
			// If the bean lists the same Confluence id twice, the later entry wins.
			mapAttachments.put(zdAttachment.getConfluenceAttachmentId(), zdAttachment);
		}
		StringBuffer buffer = new StringBuffer();

		Matcher match = patternUrls.matcher(bodyHtml);
		while (match.find()) {
			String properties = match.group(2);
			String foundRef = ZPublishUtils.decodeURL(match.group(4));
			String otherProperties = match.group(5);
			Attachment foundAttach = this.getAttachmentFromUrl(foundRef, otherProperties);

			if (foundAttach != null) {
				// A resolved attachment that is missing from the bean is left untouched, since
				// only attachments already published are rewritten.
				if (mapAttachments.containsKey(foundAttach.getId())) {
					ZPublishedAttachmentBean publishedAttachment = mapAttachments.get(foundAttach.getId());
					String externalResource;
					if (this.getAttachmentTagFromStringTag(match.group(1)) == AttachmentTag.IMAGE) {
						externalResource = publishedAttachment.getBase64Content();
					} else {
						externalResource = publishedAttachment.getExternalAttachmentUrl();
					}
					// Rebuilds the tag from its groups with only the URL swapped, e.g. <img
					// class="x" src="old" w="1"> becomes <img class="x" src="NEW" w="1">.
					String newTag = "<" + match.group(1) + properties + match.group(3) + "=\"" + externalResource + "\""
							+ otherProperties + ">";
					logger.debug("newTag: " + newTag);
					// quoteReplacement is needed because the new tag can contain $ or backslashes,
					// which appendReplacement would otherwise read as group references or escapes.
					match.appendReplacement(buffer, Matcher.quoteReplacement(newTag));
				}
			} else {
				// Only reached when no attachment resolved; a null image from the emoticon helper
				// leaves the tag as it was.
				Matcher match6 = patternIcon.matcher(properties);
				if (match6.find()) {
					String emoticonType = match6.group(1);

					ZEmoticonUtils emoticonUtils = ZEmoticonUtils.getInstance();
					String newUrl = emoticonUtils.getEmoticonImage(emoticonType);
					if (newUrl != null) {
						String newTag = "<" + match.group(1) + properties + match.group(3) + "=\"" + newUrl + "\""
								+ otherProperties + ">";
						logger.debug("newTag(emoticon): " + newTag);
						match.appendReplacement(buffer, Matcher.quoteReplacement(newTag));
					}
				} else {
					// Avatar download URLs are resolved through the attachment URL parser, and the
					// stored data is inlined as base64 with the attachment's media type; both
					// optional components must be present.
					Matcher match7 = patternProfilePicture.matcher(foundRef);
					if (match7.find() && this.attachmentUrlParser!=null && this.defaultAttachmentManager!=null) {
						Attachment attachment = this.attachmentUrlParser.getAttachment(foundRef, "attachments", Collections.EMPTY_MAP);
						if(attachment!=null) {
							InputStream attachmentData = this.defaultAttachmentManager.getAttachmentData(attachment);
							String attachmentUrl = AttachmentUtils.attachmentUrlBase64Code(attachmentData, attachment.getMediaType());
							String newTag = "<" + match.group(1) + properties + match.group(3) + "=\"" + attachmentUrl
									+ "\"" + otherProperties + ">";
							logger.debug("newTag(profile picture): " + newTag);
							match.appendReplacement(buffer, Matcher.quoteReplacement(newTag));
						}
					} else {
						// Any URL under images/icons/profilepics/ is replaced by the bundled
						// default.png, whichever file it named, as long as the resource accessor
						// exists.
						Matcher match8 = patternDefaultProfilePicture.matcher(foundRef);
						if (match8.find() && this.resourceAccessor!=null) {
							InputStream inputStream = this.resourceAccessor.getResource("images/icons/profilepics/default.png");
							String attachmentUrl = AttachmentUtils.attachmentUrlBase64Code(inputStream, "image/png");
							String newTag = "<" + match.group(1) + properties + match.group(3) + "=\"" + attachmentUrl + "\"" + otherProperties + ">";
							logger.debug("newTag(profile picture): " + newTag);
							match.appendReplacement(buffer, Matcher.quoteReplacement(newTag));
						}
					}
				}
			}
		}
		// Runs after the loop, so every emoticon lookup in this call has finished before the
		// helper is destroyed.
		ZEmoticonUtils.getInstance().destroy();
		match.appendTail(buffer);
		return buffer.toString();
	}
	
	/**
	 * The kind of tag that referenced an attachment; UNKNOWN covers tag names other than img and
	 * a.
	 */
	public enum AttachmentTag {
		ANCHOR, IMAGE, UNKNOWN;
	}
	
	/**
	 * Pairs an attachment resolved from the body with the kind of tag that referenced it; one
	 * instance exists per matching tag.
	 */
	private class ZAttachmentWrapper {
		private final Attachment attachment;
		private final AttachmentTag attachmentTag;

		public ZAttachmentWrapper(Attachment attachment, AttachmentTag attachmentTag) {
			this.attachment = attachment;
			this.attachmentTag = attachmentTag;
		}

		public Attachment getAttachment() {
			return attachment;
		}

		public AttachmentTag getAttachmentTag() {
			return attachmentTag;
		}
	}
	
	/**
	 * Returned by getAttachments. keySet and get cover page and body attachments together, while
	 * the tag methods cover only body references. So getAttachmentTag returns null for an
	 * attachment that is only attached to the page.
	 */
	public class ZFoundAttachmentsResponse {

		private Map<Long, Attachment> attachmentsRelatedToPage;
		private Map<Long, Set<AttachmentTag>> attachmentsTagsInBody;
		
		public ZFoundAttachmentsResponse(Map<Long, Attachment> attachmentsRelatedToPage, 
				Map<Long, Set<AttachmentTag>> attachmentsTagsInBody) {
			this.attachmentsRelatedToPage = attachmentsRelatedToPage;
			this.attachmentsTagsInBody = attachmentsTagsInBody;
		}
		
		public Set<Long> keySet(){
			return this.attachmentsRelatedToPage.keySet();
		}
		
		public Attachment get(Long attachmentId) {
			return this.attachmentsRelatedToPage.get(attachmentId);
		}
		
		/**
		 * @return true if attachment is included in body, false if it is a child of the page or sibling.
		 */
		public boolean isInnerBody(Long attachmentId) {
			return this.attachmentsTagsInBody.containsKey(attachmentId);
		}
		
		public Set<AttachmentTag> getAttachmentTag(Long attachmentId){
			return this.attachmentsTagsInBody.get(attachmentId);
		}
	}
}
