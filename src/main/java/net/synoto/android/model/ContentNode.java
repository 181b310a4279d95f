/*
 * Holds one content item as serializable fields plus a tag list, child nodes and ancestor ids, and
 * turns it into JSON or URL-encoded XML. toEncodedXml first puts a fresh DOM document into the
 * transient document field. buildXmlDocument and createNodeElement then fill that document with
 * this node, its first child and that child's first child. createNodeElement emits a child element
 * only for keys present in the node's stored JSON string, but takes each element's text from the
 * matching field. Tags are read and written by their second component through putTag, getTagValue,
 * findTagValue and hasTag, and copy makes a shallow copy that shares lists and dates with the
 * original.
 */
package net.synoto.android.model;

import java.io.Serializable;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.synoto.android.render.VoucherProcessor;
import net.synoto.android.render.VoucherProcessor.VoucherStatus;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Object representing a content node with its tags and children.
 */
public class ContentNode implements Serializable {
	/**
	 * Read and written through isVoucher and setVoucher.
	 */
	private boolean selected;
	private int updateResolution;
	private int lifetime;
	private String lifetimeUnits;
	private boolean forceExpired;
	/**
	 * Has no initializer, so it is null until setJson. createNodeElement parses it only to see
	 * which keys are present, never to read their values.
	 */
	private String json;
	private String clientToken;
	private int ttl;
	private String parametersJson;
	private float sortOrder;
	/**
	 * Transient, so neither Java serialization nor Gson keeps these. toEncodedXml recreates both
	 * before each build, and every element in createNodeElement is created from document.
	 */
	private transient DocumentBuilder documentBuilder;
	private transient Document document = null;
	private String id = "";
	private String originalId = "";
	private String category = "";
	private String sourceId = "";
	private String aliasUri = "";
	private String aliasMode = "";
	private String aliasContext = "";
	private String name = "";
	private String type = "";
	private String subtitle = "";
	private String description = "";
	private String urlRef = "";
	private String treeMode = "";
	private String uri = "";
	private String linkUri = "";
	private String targetUri = "";
	private String price = "";
	private String bucketId = "";
	private String bucketName = "";
	private String value = "";
	private String itemType = "";
	/**
	 * Dates start at the epoch rather than null, so getExpiry().toString() in createNodeElement
	 * has a value to format unless a setter stores null.
	 */
	private Date lastModified = new Date(0);
	private Date expiry = new Date(0);
	private Date updated = new Date(0);
	/**
	 * Each Triple's second component is the tag key and its third is the value; putTag builds the
	 * first component from id plus key.
	 */
	private List<Triple> tags = new ArrayList<Triple>();
	/**
	 * Only the first child and its first child reach the XML output, while toJson writes the whole
	 * tree.
	 */
	private ArrayList<ContentNode> children = new ArrayList<ContentNode>();
	/**
	 * Exposed as the ancestor ids through getAncestorIds, setAncestorIds and removeAncestorId.
	 */
	private List<String> labels = new ArrayList<String>();
	private VoucherProcessor.VoucherStatus renderMode = VoucherStatus.NONE;
	private String passType = "";
	private String seed = "";
	private String comparisonHash = "";
	private Date startTime = new Date(0);
	private Date publishDate = new Date(0);
	private boolean active = false;
	private String offImageUri = "";
	private String onImageUri = "";	
	private int state = 0;
	private int sizeX = 0;
	private int sizeY = 0;
	private String iteratorType = "";
	private String codeType = "";
	private String logic = "";
	private int interval = 0;
	private double total = 0;
	private String provider = "";
	private String merchant = "";
	private String currencyCode = "";
	private boolean sandbox = false;
	private String offValue = "";
	private String onValue = "";
	private String stringType = "";
	/**
	 * Starts at 1, is exposed through getLines and setLines, and is written as the Lines element.
	 */
	private int revision = 1;
	private boolean locked = false;
	/**
	 * weight and ratio back getLatitude and getLongitude; offset and limit below back
	 * getMaximumChoices and getMinimumChoices.
	 */
	private double weight = 0.0d;
	private double ratio = 0.0d;
	private int offset = 0;
	private int limit = 0;
	
	// Builds the document from the node, its first child and that child's first child.
	private Document buildXmlDocument(ContentNode contentNode){
		// The root Node element carries this node's attributes and fields; its descendants go into
		// a Children wrapper that is appended after them.
		Element element0 = createNodeElement(contentNode, document.createElement("Node"));

		ArrayList<ContentNode> children = new ArrayList<ContentNode>(contentNode.children);
		// Only index 0 is read, so siblings after the first child are left out. With no children,
		// the document holds just the single Node element.
		if(children.size()>0) {
			ContentNode firstChild = children.get(0);
			Element element1 = createNodeElement(firstChild, document.createElement("Children"));
			ArrayList<ContentNode> grandchildren = new ArrayList<ContentNode>(firstChild.children);
			if(grandchildren.size()>0) {
				Element element2 = createNodeElement(grandchildren.get(0), document.createElement("Children"));
				// For a node with a child and a grandchild the shape is Node > Children > Node >
				// Children > Node, and each Children wrapper holds exactly one Node.
				Element parent = document.createElement("Children");
				parent.appendChild(element2);
				element1.appendChild(parent);
			}
			Element parent1 = document.createElement("Children");
			parent1.appendChild(element1);	
			element0.appendChild(parent1);
		}

		// A DOM document accepts only one root element, so this needs the fresh document set up by
		// toEncodedXml; a second root would be rejected.
		document.appendChild(element0);

		return document;
	}
	
	/**
	 * Builds a Node element for one content node from the shared document. Four attributes are
	 * always set and four more only when their fields are non-empty. Then comes one child element
	 * per recognised key in the node's JSON, then a Tags block. Any exception is caught and
	 * printed, and the element is returned with whatever was added before the failure.
	 */
	private Element createNodeElement(ContentNode contentNode,Element element) {
		Element node = document.createElement("Node");
		
		try {
			
			node.setAttribute("Type", contentNode.type);
			node.setAttribute("ID", contentNode.id);
			// Numbers go through String.valueOf, so a sortOrder of 2 becomes "2.0" and a ttl of
			// 300 becomes "300".
			node.setAttribute("SortOrder", String.valueOf(contentNode.sortOrder));
			node.setAttribute("TTL", String.valueOf(contentNode.ttl));
			
			// An empty string means unset. A null field here throws, and the catch below then
			// returns an element with only the attributes set so far.
			if(!contentNode.originalId.equalsIgnoreCase("")) {
				node.setAttribute("OriginalID", contentNode.originalId);
			}
			
			if(!contentNode.aliasUri.equalsIgnoreCase("")) {
				node.setAttribute("AliasUri", contentNode.aliasUri);
			}
			
			if(!contentNode.aliasMode.equalsIgnoreCase("")) {
				node.setAttribute("AliaMode", contentNode.aliasMode);
			}
			
			if(!contentNode.aliasContext.equalsIgnoreCase("")) {
				node.setAttribute("AliasContext", contentNode.aliasContext);
			}
			
			// The JSON decides which elements appear, not their text. With {"Name":"x","Desc":"y"}
			// and a name field of "Shop", the result is <Name>Shop</Name> plus a Desc element
			// holding the description field. If the string cannot be parsed, every element and the
			// tag block are skipped.
			JSONObject jsonObject = new JSONObject(contentNode.getJson());
			
			if(jsonObject.has("Name")) {
				Element child = document.createElement("Name");
				child.setTextContent(contentNode.getName());
				node.appendChild(child);
			}
	
			if(jsonObject.has("Subtitle")) {
				Element child = document.createElement("Subtitle");
				child.setTextContent(contentNode.getSubtitle());
				node.appendChild(child);
			}
			
			if(jsonObject.has("TreeMode")) {
				Element child = document.createElement("TreeMode");
				child.setTextContent(contentNode.getTreeMode());
				node.appendChild(child);
			}
			
			if(jsonObject.has("Uri")) {
				Element child = document.createElement("Uri");
				child.setTextContent(contentNode.getUri());
				node.appendChild(child);
			}
			
			if(jsonObject.has("LinkUri")) {
				Element child = document.createElement("LinkUri");
				child.setTextContent(contentNode.getLinkUri());
				node.appendChild(child);
			}
			
			if(jsonObject.has("TargetUri")) {
				Element child = document.createElement("TargetUri");
				child.setTextContent(contentNode.getTargetUri());
				node.appendChild(child);
			}
			
			// The Desc key maps to the description field.
			if(jsonObject.has("Desc")) {
				Element child = document.createElement("Desc");
				child.setTextContent(contentNode.getDescription());
				node.appendChild(child);
			}
			
			if(jsonObject.has("Price")) {
				Element child = document.createElement("Price");
				child.setTextContent(contentNode.getPrice());
				node.appendChild(child);
			}
			
			if(jsonObject.has("C:Bucket.ID")) {
				Element child = document.createElement("C:Bucket.ID");
				child.setTextContent(contentNode.getBucketId());
				node.appendChild(child);
			}
			
			if(jsonObject.has("C:Bucket.Name")) {
				Element child = document.createElement("C:Bucket.Name");
				child.setTextContent(contentNode.getBucketName());
				node.appendChild(child);
			}
			
			if(jsonObject.has("UrlRef")) {
				Element child = document.createElement("UrlRef");
				child.setTextContent(contentNode.getUrlRef());
				node.appendChild(child);
			}
			
			if(jsonObject.has("Value")) {
				Element child = document.createElement("Value");
				child.setTextContent(contentNode.getValue());
				node.appendChild(child);
			}
			
			if(jsonObject.has("ItemType")) {
				Element child = document.createElement("ItemType");
				child.setTextContent(contentNode.getItemType());
				node.appendChild(child);
			}
			
			if(jsonObject.has("PassType")) {
				Element child = document.createElement("PassType");
				child.setTextContent(contentNode.getPassType());
				node.appendChild(child);
			}
			
			if(jsonObject.has("Seed")) {
				Element child = document.createElement("Seed");
				child.setTextContent(contentNode.getSeed());
				node.appendChild(child);
			}
			
			// Numeric and boolean fields are written with String.valueOf; an updateResolution of
			// 15 becomes "15" and a forceExpired flag becomes "true" or "false".
			if(jsonObject.has("UpdateResolution")) {
				Element child = document.createElement("UpdateResolution");
				child.setTextContent(String.valueOf(contentNode.getUpdateResolution()));
				node.appendChild(child);
			}
			
			if(jsonObject.has("Expiry")) {
				Element child = document.createElement("Expiry");
				// Formatted by Date.toString, so the value is written as readable text in the
				// JVM's default time zone, not as a millisecond count.
				child.setTextContent(contentNode.getExpiry().toString());
				node.appendChild(child);
			}

			if(jsonObject.has("Lifetime")) {
				Element child = document.createElement("Lifetime");
				child.setTextContent(String.valueOf(contentNode.getLifetime()));
				node.appendChild(child);
			}
			
			if(jsonObject.has("LifetimeUnits")) {
				Element child = document.createElement("LifetimeUnits");
				child.setTextContent(contentNode.getLifetimeUnits());
				node.appendChild(child);
			}
			
			if(jsonObject.has("ComparisonHash")) {
				Element child = document.createElement("ComparisonHash");
				child.setTextContent(contentNode.getComparisonHash());
				node.appendChild(child);
			}
			
			if(jsonObject.has("ForceExpired")) {
				Element child = document.createElement("ForceExpired");
				child.setTextContent(String.valueOf(contentNode.isForceExpired()));
				node.appendChild(child);
			}
			
			if(jsonObject.has("OffImageUri")) {
				Element child = document.createElement("OffImageUri");
				child.setTextContent(contentNode.getOffImageUri());
				node.appendChild(child);
			}
			
			if(jsonObject.has("OnImageUri")) {
				Element child = document.createElement("OnImageUri");
				child.setTextContent(contentNode.getOnImageUri());
				node.appendChild(child);
			}
			
			if(jsonObject.has("State")) {
				Element child = document.createElement("State");
				child.setTextContent(String.valueOf(contentNode.getState()));
				node.appendChild(child);
			}
			
			if(jsonObject.has("SizeX")) {
				Element child = document.createElement("SizeX");
				child.setTextContent(String.valueOf(contentNode.getSizeX()));
				node.appendChild(child);
			}
			
			if(jsonObject.has("SizeY")) {
				Element child = document.createElement("SizeY");
				child.setTextContent(String.valueOf(contentNode.getSizeY()));
				node.appendChild(child);
			}
	
			if(jsonObject.has("IteratorType")) {
				Element child = document.createElement("IteratorType");
				child.setTextContent(contentNode.getIteratorType());
				node.appendChild(child);
			}
			
			if(jsonObject.has("CodeType")) {
				Element child = document.createElement("CodeType");
				child.setTextContent(contentNode.getCodeType());
				node.appendChild(child);
			}
	
			if(jsonObject.has("Logic")) {
				Element child = document.createElement("Logic");
				child.setTextContent(contentNode.getLogic());
				node.appendChild(child);
			}
		
			if(jsonObject.has("Interval")) {
				Element child = document.createElement("Interval");
				child.setTextContent(String.valueOf(contentNode.getInterval()));
				node.appendChild(child);
			}
			
			if(jsonObject.has("ClientToken")) {
				Element child = document.createElement("ClientToken");
				child.setTextContent(contentNode.getClientToken());
				node.appendChild(child);
			}
			
			if(jsonObject.has("Provider")) {
				Element child = document.createElement("Provider");
				child.setTextContent(contentNode.getProvider());
				node.appendChild(child);
			}
			
			if(jsonObject.has("Merchant")) {
				Element child = document.createElement("Merchant");
				child.setTextContent(contentNode.getMerchant());
				node.appendChild(child);
			}
			
			if(jsonObject.has("CurrencyCode")) {
				Element child = document.createElement("CurrencyCode");
				child.setTextContent(contentNode.getCurrencyCode());
				node.appendChild(child);
			}
			
			if(jsonObject.has("Total")) {
				Element child = document.createElement("Total");
				child.setTextContent(String.valueOf(contentNode.getTotal()));
				node.appendChild(child);
			}
			
			if(jsonObject.has("ParametersJSON")) {
				Element child = document.createElement("ParametersJSON");
				child.setTextContent(contentNode.getParametersJson());
				node.appendChild(child);
			}
			
			if(jsonObject.has("Sandbox")) {
				Element child = document.createElement("Sandbox");
				child.setTextContent(String.valueOf(contentNode.isSandbox()));
				node.appendChild(child);
			}
			
			if(jsonObject.has("OffValue")) {
				Element child = document.createElement("OffValue");
				child.setTextContent(contentNode.getOffValue());
				node.appendChild(child);
			}
			
			if(jsonObject.has("OnValue")) {
				Element child = document.createElement("OnValue");
				child.setTextContent(contentNode.getOnValue());
				node.appendChild(child);
			}
			
			if(jsonObject.has("StringType")) {
				Element child = document.createElement("StringType");
				child.setTextContent(contentNode.getStringType());
				node.appendChild(child);
			}
			
			// Filled from getLines, which returns revision.
			if(jsonObject.has("Lines")) {
				Element child = document.createElement("Lines");
				child.setTextContent(String.valueOf(contentNode.getLines()));
				node.appendChild(child);
			}
			
			// ReadOnly reports the locked flag.
			if(jsonObject.has("ReadOnly")) {
				Element child = document.createElement("ReadOnly");
				child.setTextContent(String.valueOf(contentNode.isLocked()));
				node.appendChild(child);
			}
			
			// Tags are emitted whenever the list is non-empty, whatever keys the JSON holds.
			if(contentNode.hasTags()) {
				List<Triple> tagList = contentNode.getTags();
				Element child = document.createElement("Tags");
				for (Triple tag : tagList) {
					Element tagElement = document.createElement("Tag");
					// Every "I:" and "C:" substring is removed from the key, so "C:Color" becomes
					// key="Color" and "I:C:Size" becomes "Size".
					tagElement.setAttribute("key", tag.getSecond().replace("I:", "").replace("C:", ""));
					tagElement.setTextContent(tag.getThird());
					child.appendChild(tagElement);
				}
				node.appendChild(child);
			}
			
	
		} catch (Exception ex) {
			// The failure is only printed, and the caller still gets the partly filled element.
			ex.printStackTrace();
		}
		
		return node;
	}
	
	/**
	 * Null until set, because lifetimeUnits has no initializer.
	 */
	public String getLifetimeUnits() {
		return lifetimeUnits;
	}

	public void setOnImageUri(String onImageUri) {
		this.onImageUri = onImageUri;
	}

/**
 * Returns revision, which starts at 1 and is written as the Lines element.
 */
public int getLines() {
		return revision;
	}

	public void setOnValue(String onValue) {
		this.onValue = onValue;
	}

	public String getLinkUri() {
		return linkUri;
	}

	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

	public String getLogic() {
		return logic;
	}

	public void setParametersJson(String parametersJson) {
		this.parametersJson = parametersJson;
	}

	/**
	 * Returns ratio, which setLongitude stores.
	 */
	public double getLongitude() {
		return ratio;
	}

	/**
	 * Stores into category, which getParentId returns.
	 */
	public void setParentId(String category) {
		this.category = category;
	}

	/**
	 * Returns offset, which setMaximumChoices stores; it defaults to 0.
	 */
	public int getMaximumChoices() {
		return offset;
	}

	public void setPassType(String passType) {
		this.passType = passType;
	}

	public String getMerchant() {
		return merchant;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Returns limit, which setMinimumChoices stores; it defaults to 0.
	 */
	public int getMinimumChoices() {
		return limit;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getName() {
		return name;
	}

	public void setSeed(String seed) {
		this.seed = seed;
	}

	/**
	 * Null until setJson. createNodeElement parses this string on every XML build.
	 */
	public String getJson() {
		return json;
	}

	public void setStringType(String stringType) {
		this.stringType = stringType;
	}

	public String getOffImageUri() {
		return offImageUri;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getOffValue() {
		return offValue;
	}

	public void setTargetUri(String targetUri) {
		this.targetUri = targetUri;
	}

	public String getOnImageUri() {
		return onImageUri;
	}

	public void setTreeMode(String treeMode) {
		this.treeMode = treeMode;
	}

	public String getOnValue() {
		return onValue;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOriginalId() {
		return originalId;
	}

	public void setUrlRef(String urlRef) {
		this.urlRef = urlRef;
	}

	public String getParametersJson() {
		return parametersJson;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Returns category, which setParentId stores.
	 */
	public String getParentId() {
		return category;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPassType() {
		return passType;
	}

	public String getPrice() {
		return price;
	}

	public String getProvider() {
		return provider;
	}

	public String getSeed() {
		return seed;
	}

	public int getSizeX() {
		return sizeX;
	}

	public int getSizeY() {
		return sizeY;
	}

	public float getSortOrder() {
		return sortOrder;
	}

	public int getState() {
		return state;
	}

	public String getStringType() {
		return stringType;
	}

	/**
	 * Serializes this node, its first child and that child's first child to XML, drops the
	 * declaration and URL-encodes the text. A new builder and document replace the transient
	 * fields first, so each call starts from an empty document.
	 */
	public String toEncodedXml() {

		String result = "";
		
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		
		try {
			
			documentBuilder = documentFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			
			Document xmlDocument = this.buildXmlDocument(this);
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			StringWriter writer = new StringWriter();
			StreamResult streamResult =  new StreamResult(writer);
			DOMSource source = new DOMSource(xmlDocument);
			transformer.transform(source,streamResult);
	        result = writer.toString();
	        // Removes the <?xml ...?> declaration that the transformer writes, leaving only the
	        // root Node element; trim drops any whitespace left at the ends.
	        result = result.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
	        // Form encoding as done by URLEncoder: spaces become '+', so <Node ID="a"/> becomes
	        // %3CNode+ID%3D%22a%22%2F%3E.
	        result = URLEncoder.encode(result, "utf-8");
	        
		} catch (Exception ex) {
			// On failure the result keeps its last value: "" if the build or transform failed, or
			// the unencoded text if only the encoding failed.
			ex.printStackTrace();
		}
			
		return result;
	}
	
	/**
	 * Stores into weight, which getLatitude returns.
	 */
	public void setLatitude(double weight) {
		this.weight = weight;
	}

	public void setSortOrder(float sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * List.remove(Object) drops only the first equal entry. The list may be shared with nodes made
	 * by copy or given to setAncestorIds, and those see the change too.
	 */
	public void removeAncestorId(String ancestorId) {
		labels.remove(ancestorId);
	}

	/**
	 * Sets the value of the tag with the given key, adding the tag if none matches.
	 * 
	 * @param key   the key for the tag, ie "myKey"
	 * @param value  the value for the tag
	 */
	public void putTag(String key, String value) {		
		// Keys compare case-insensitively, so putTag("Color", v) updates an existing "color" tag
		// in place instead of adding a second one.
		boolean found = false;
		if (!tags.isEmpty()) {
			for (Triple tag : tags) {
				if (tag.getSecond().equalsIgnoreCase(key)) {
					// Only the first match is updated; any later tags with the same key keep their
					// old values.
					tag.setThird(value);
					found = true;
					break;
				}
			}
		}
		// The first component is id concatenated with key, so set the id before adding tags. With
		// id "n7" and key "size" it is "n7size".
		if (!found) tags.add(new Triple(id + key, key, value));
	}

	public void setChildren(ArrayList<ContentNode> children) {
		this.children = children;
	}

	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}

	public void setAncestorIds(List<String> labels) {
		this.labels = labels;
	}

	public void setRenderMode(VoucherStatus renderMode) {
		this.renderMode = renderMode;
	}

	public void setForceExpired(boolean forceExpired) {
		this.forceExpired = forceExpired;
	}

	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * Uses an exact key match that ignores case, and the first match wins. It returns "" rather
	 * than null when nothing matches, so a tag whose value is "" looks the same as a missing one.
	 */
	public String getTagValue(String key) {
		if (!tags.isEmpty()) {
			for (Triple tag : tags) {
				if (tag.getSecond().equalsIgnoreCase(key)) {
					return tag.getThird();
				}
			}
		}
		return "";
	}

	/**
	 * Makes a shallow copy. Children, tags, ancestor ids and the Date objects are the same
	 * instances as in the original, so putTag or removeAncestorId on either node shows in both.
	 * revision and locked are not copied, so the copy has 1 and false.
	 */
	public ContentNode copy() {
		ContentNode newNode = new ContentNode();
		newNode.setId(this.getId());
		newNode.setOriginalId(this.getOriginalId());
		newNode.setParentId(this.getParentId());
		newNode.setCommonChildType(this.getCommonChildType());	
		newNode.setAncestorIds(this.getAncestorIds());			
		newNode.setTtl(this.getTtl());
		newNode.setUpdated(this.getUpdated());
		newNode.setLastModified(this.getLastModified());
		newNode.setSortOrder(this.getSortOrder());
		newNode.setAliasUri(this.getAliasUri());
		newNode.setAliasMode(this.getAliasMode());
		newNode.setAliasContext(this.getAliasContext());
		newNode.setTreeMode(this.getTreeMode());
		newNode.setName(this.getName());
		newNode.setType(this.getType());
		newNode.setSubtitle(this.getSubtitle());
		newNode.setDescription(this.getDescription());
		newNode.setUrlRef(this.getUrlRef());
		newNode.setUri(this.getUri());
		newNode.setLinkUri(this.getLinkUri());
		newNode.setTargetUri(this.getTargetUri());
		newNode.setPrice(this.getPrice());
		newNode.setBucketId(this.getBucketId());
		newNode.setBucketName(this.getBucketName());
		newNode.setValue(this.getValue());
		newNode.setItemType(this.getItemType());
		newNode.setVoucher(this.isVoucher());
		newNode.setChildren(this.getChildren());
		newNode.setTags(this.getTags());
		newNode.setRenderMode(this.getRenderMode());
		newNode.setExpiry(this.getExpiry());
		newNode.setPublishDate(this.getPublishDate());
		newNode.setPassType(this.getPassType());
		newNode.setSeed(this.getSeed());
		newNode.setUpdateResolution(this.getUpdateResolution());
		newNode.setComparisonHash(this.getComparisonHash());
		newNode.setLifetime(this.getLifetime());
		newNode.setLifetimeUnits(this.getLifetimeUnits());
		newNode.setForceExpired(this.isForceExpired());
		newNode.setStartTime(this.getStartTime());
		newNode.setPassword(this.isPassword());
		newNode.setOffImageUri(this.getOffImageUri());
		newNode.setOnImageUri(this.getOnImageUri());
		newNode.setState(this.getState());
		newNode.setSizeX(this.getSizeX());
		newNode.setSizeY(this.getSizeY());
		newNode.setIteratorType(this.getIteratorType());
		newNode.setJson(this.getJson());
		newNode.setCodeType(this.getCodeType());
		newNode.setLogic(this.getLogic());
		newNode.setInterval(this.getInterval());
		newNode.setClientToken(this.getClientToken());
		newNode.setProvider(this.getProvider());
		newNode.setMerchant(this.getMerchant());
		newNode.setCurrencyCode(this.getCurrencyCode());
		newNode.setTotal(this.getTotal());
		newNode.setParametersJson(this.getParametersJson());
		newNode.setSandbox(this.isSandbox());
		newNode.setOffValue(this.getOffValue());
		newNode.setOnValue(this.getOnValue());
		newNode.setStringType(this.getStringType());
		// Latitude and longitude carry weight and ratio across; the choices calls carry offset and
		// limit.
		newNode.setLatitude(this.getLatitude());
		newNode.setLongitude(this.getLongitude());
		newNode.setMaximumChoices(this.getMaximumChoices());
		newNode.setMinimumChoices(this.getMinimumChoices());
		return newNode;
	}

	public void setLongitude(double ratio) {
		this.ratio = ratio;
	}

	public void setLifetime(int lifetime) {
		this.lifetime = lifetime;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public void setTags(List<Triple> tags) {
		this.tags = tags;
	}

	/**
	 * Stores into selected, which isVoucher returns.
	 */
	public void setVoucher(boolean selected) {
		this.selected = selected;
	}

	public int getTtl() {
		return ttl;
	}

	/**
	 * Unlike getTagValue, this matches a substring and is case-sensitive. With a tag "C:Color",
	 * findTagValue("Color") returns its value while getTagValue("Color") returns "".
	 */
	public String findTagValue(String key) {
		if (!tags.isEmpty()) {
			for (Triple tag : tags) {
				if (tag.getSecond().contains(key)) {
					return tag.getThird();
				}
			}
		}
		return "";
	}

	public Date getPublishDate() {
		return publishDate;
	}
	
	public void setTotal(double total) {
		this.total = total;
	}
	
	public void setLines(int revision) {
		this.revision = revision;
	}

	public void setExpiry(Date expiry) {
		this.expiry = expiry;
	}

	/**
	 * Stores into active, which isPassword returns.
	 */
	public void setPassword(boolean active) {
		this.active = active;
	}

	public List<Triple> getTags() {
		return tags;
	}

	public String getAliasContext() {
		return aliasContext;
	}

	public void setMaximumChoices(int offset) {
		this.offset = offset;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * True on a case-insensitive exact match or a case-sensitive substring match. For a tag
	 * "C:Color", hasTag("Color") and hasTag("c:color") are true, but hasTag("color") is false.
	 */
	public boolean hasTag(String key) {		
		if (!tags.isEmpty()) {
			for (Triple tag : tags) {
				if (tag.getSecond().equalsIgnoreCase(key) || tag.getSecond().contains(key)) {
					return true;
				}
			}
		}
		return false;
	}

	public String getTargetUri() {
		return targetUri;
	}

	public String getAliasMode() {
		return aliasMode;
	}

	public void setMinimumChoices(int limit) {
		this.limit = limit;
	}

	public void setAliasContext(String aliasContext) {
		this.aliasContext = aliasContext;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public String getAliasUri() {
		return aliasUri;
	}

	public void setSizeX(int sizeX) {
		this.sizeX = sizeX;
	}

	public void setAliasMode(String aliasMode) {
		this.aliasMode = aliasMode;
	}

	public double getTotal() {
		return total;
	}

	/**
	 * Returns the live list held in labels, so callers that change it change this node.
	 */
	public List<String> getAncestorIds() {
		return labels;
	}

	public void setSizeY(int sizeY) {
		this.sizeY = sizeY;
	}

	public void setAliasUri(String aliasUri) {
		this.aliasUri = aliasUri;
	}

	public String getTreeMode() {
		return treeMode;
	}

	public String getBucketId() {
		return bucketId;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setBucketId(String bucketId) {
		this.bucketId = bucketId;
	}

	public String getType() {
		return type;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getUrlRef() {
		return urlRef;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdateResolution(int updateResolution) {
		this.updateResolution = updateResolution;
	}

	public void setClientToken(String clientToken) {
		this.clientToken = clientToken;
	}

	public int getUpdateResolution() {
		return updateResolution;
	}

	/**
	 * Returns the live list; adding to it changes this node and any copy sharing it.
	 */
	public ArrayList<ContentNode> getChildren() {
		return children;
	}

	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}

	public String getUri() {
		return uri;
	}

	public String getClientToken() {
		return clientToken;
	}

	/**
	 * Stores into sourceId, which getCommonChildType returns.
	 */
	public void setCommonChildType(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getValue() {
		return value;
	}

	public String getCodeType() {
		return codeType;
	}

	public void setComparisonHash(String comparisonHash) {
		this.comparisonHash = comparisonHash;
	}

	public VoucherStatus getRenderMode() {
		return renderMode;
	}

	public String getCommonChildType() {
		return sourceId;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	/**
	 * Goes through getTags, so it reflects whatever list setTags last installed.
	 */
	public boolean hasTags() {
		return !getTags().isEmpty();
	}

	public String getComparisonHash() {
		return comparisonHash;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns selected.
	 */
	public boolean isVoucher() {
		return selected;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns active.
	 */
	public boolean isPassword() {
		return active;
	}

	public String getDescription() {
		return description;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public boolean isLocked() {
		return locked;
	}

	public Date getExpiry() {
		return expiry;
	}

	public void setIteratorType(String iteratorType) {
		this.iteratorType = iteratorType;
	}

	public boolean isSandbox() {
		return sandbox;
	}

	public void setLifetimeUnits(String lifetimeUnits) {
		this.lifetimeUnits = lifetimeUnits;
	}

	public boolean isForceExpired() {
		return forceExpired;
	}

	/**
	 * Gson writes every non-transient field under its Java name, so the JSON uses names like
	 * selected and weight, not voucher or latitude. It leaves out the two DOM fields and writes
	 * the children recursively.
	 */
	public String toJson() {
		return new com.google.gson.Gson().toJson(this);
	}

	public String getId() {
		return id;
	}

	public void setLinkUri(String linkUri) {
		this.linkUri = linkUri;
	}

	public int getInterval() {
		return interval;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}

	public String getItemType() {
		return itemType;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public String getIteratorType() {
		return iteratorType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Changing this string changes which child elements the next toEncodedXml emits.
	 */
	public void setJson(String json) {
		this.json = json;
	}

	/**
	 * Returns weight, which setLatitude stores.
	 */
	public double getLatitude() {
		return weight;
	}

	public void setOffImageUri(String offImageUri) {
		this.offImageUri = offImageUri;
	}

	public int getLifetime() {
		return lifetime;
	}

	public void setOffValue(String offValue) {
		this.offValue = offValue;
	}
	
}
