package net.synoto.android.model;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

// The stored form of a ContentNode (NodeCache.toRealmNode/toNode). The node id (read/writeSubtitle) is kept
// in the field ID, which the delete query asks for; the lists are never null.
public class Article extends RealmObject {
    private String ID;
    private String region;
    private float weight;
    private Date endDate;
    private String city;
    private String zip;
    private String color;
    private String country;
    private String email;
    private String path;
    private String street;
    private String phone;
    private Date startDate;
    private String domain;
    private String state;
    private boolean verified;
    private String query;
    private String brand;
    private String fragment;
    private String user;
    private String password;
    private String secret;
    private String refreshToken;
    private String code;
    private int priority;
    private String name;
    private Date expiresAt;
    private String title;
    private int count;
    private String address;
    private boolean enabled;
    private Date updatedAt;
    private boolean hidden;
    private String description;
    private String summary;
    private int rank;
    private int version;
    private int level;
    private String category;
    private String label;
    private String url;
    private String key;
    private int size;
    private String device;
    private String note;
    private String origin;
    private String caption;
    private double rating;
    private String bucket;
    private boolean pinned;
    private String provider;
    private String timezone;
    private String language;
    private int retries;
    private boolean active;
    private double latitude;
    private double longitude;
    private RealmList<Contact> tags = new RealmList<>();
    private RealmList<Article> children = new RealmList<>();
    private RealmList<Tag> items = new RealmList<>();

    public String readSubtitle() { return ID; }
    public void writeSubtitle(String subtitle) { ID = subtitle; }
    public String readRegion() { return region; }
    public void writeRegion(String region) { this.region = region; }
    public float readWeight() { return weight; }
    public void writeWeight(float weight) { this.weight = weight; }
    public Date readEndDate() { return endDate; }
    public void writeEndDate(Date endDate) { this.endDate = endDate; }
    public String readCity() { return city; }
    public void writeCity(String city) { this.city = city; }
    public String readZip() { return zip; }
    public void writeZip(String zip) { this.zip = zip; }
    public String readColor() { return color; }
    public void writeColor(String color) { this.color = color; }
    public String readCountry() { return country; }
    public void writeCountry(String country) { this.country = country; }
    public String readEmail() { return email; }
    public void writeEmail(String email) { this.email = email; }
    public String readPath() { return path; }
    public void writePath(String path) { this.path = path; }
    public String readStreet() { return street; }
    public void writeStreet(String street) { this.street = street; }
    public String readPhone() { return phone; }
    public void writePhone(String phone) { this.phone = phone; }
    public Date readStartDate() { return startDate; }
    public void writeStartDate(Date startDate) { this.startDate = startDate; }
    public String readDomain() { return domain; }
    public void writeDomain(String domain) { this.domain = domain; }
    public String readState() { return state; }
    public void writeState(String state) { this.state = state; }
    public boolean readVerified() { return verified; }
    public void writeVerified(boolean verified) { this.verified = verified; }
    public String readQuery() { return query; }
    public void writeQuery(String query) { this.query = query; }
    public String readBrand() { return brand; }
    public void writeBrand(String brand) { this.brand = brand; }
    public String readFragment() { return fragment; }
    public void writeFragment(String fragment) { this.fragment = fragment; }
    public String readUser() { return user; }
    public void writeUser(String user) { this.user = user; }
    public String readPassword() { return password; }
    public void writePassword(String password) { this.password = password; }
    public String readSecret() { return secret; }
    public void writeSecret(String secret) { this.secret = secret; }
    public String readRefreshToken() { return refreshToken; }
    public void writeRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public String readCode() { return code; }
    public void writeCode(String code) { this.code = code; }
    public int readPriority() { return priority; }
    public void writePriority(int priority) { this.priority = priority; }
    public String readName() { return name; }
    public void writeName(String name) { this.name = name; }
    public Date readExpiresAt() { return expiresAt; }
    public void writeExpiresAt(Date expiresAt) { this.expiresAt = expiresAt; }
    public String readTitle() { return title; }
    public void writeTitle(String title) { this.title = title; }
    public int readCount() { return count; }
    public void writeCount(int count) { this.count = count; }
    public String readAddress() { return address; }
    public void writeAddress(String address) { this.address = address; }
    public boolean readEnabled() { return enabled; }
    public void writeEnabled(boolean enabled) { this.enabled = enabled; }
    public Date readUpdatedAt() { return updatedAt; }
    public void writeUpdatedAt(Date updatedAt) { this.updatedAt = updatedAt; }
    public boolean readHidden() { return hidden; }
    public void writeHidden(boolean hidden) { this.hidden = hidden; }
    public String readDescription() { return description; }
    public void writeDescription(String description) { this.description = description; }
    public String readSummary() { return summary; }
    public void writeSummary(String summary) { this.summary = summary; }
    public int readRank() { return rank; }
    public void writeRank(int rank) { this.rank = rank; }
    public int readVersion() { return version; }
    public void writeVersion(int version) { this.version = version; }
    public int readLevel() { return level; }
    public void writeLevel(int level) { this.level = level; }
    public String readCategory() { return category; }
    public void writeCategory(String category) { this.category = category; }
    public String readLabel() { return label; }
    public void writeLabel(String label) { this.label = label; }
    public String readUrl() { return url; }
    public void writeUrl(String url) { this.url = url; }
    public String readKey() { return key; }
    public void writeKey(String key) { this.key = key; }
    public int readSize() { return size; }
    public void writeSize(int size) { this.size = size; }
    public String readDevice() { return device; }
    public void writeDevice(String device) { this.device = device; }
    public String readNote() { return note; }
    public void writeNote(String note) { this.note = note; }
    public String readOrigin() { return origin; }
    public void writeOrigin(String origin) { this.origin = origin; }
    public String readCaption() { return caption; }
    public void writeCaption(String caption) { this.caption = caption; }
    public double readRating() { return rating; }
    public void writeRating(double rating) { this.rating = rating; }
    public String readBucket() { return bucket; }
    public void writeBucket(String bucket) { this.bucket = bucket; }
    public boolean readPinned() { return pinned; }
    public void writePinned(boolean pinned) { this.pinned = pinned; }
    public String readProvider() { return provider; }
    public void writeProvider(String provider) { this.provider = provider; }
    public String readTimezone() { return timezone; }
    public void writeTimezone(String timezone) { this.timezone = timezone; }
    public String readLanguage() { return language; }
    public void writeLanguage(String language) { this.language = language; }
    public int readRetries() { return retries; }
    public void writeRetries(int retries) { this.retries = retries; }
    public boolean readActive() { return active; }
    public void writeActive(boolean active) { this.active = active; }
    public double readLatitude() { return latitude; }
    public void writeLatitude(double latitude) { this.latitude = latitude; }
    public double readLongitude() { return longitude; }
    public void writeLongitude(double longitude) { this.longitude = longitude; }
    public RealmList<Contact> readTags() { return tags; }
    public void writeTags(RealmList<Contact> tags) { this.tags = tags; }
    public RealmList<Article> readChildren() { return children; }
    public RealmList<Tag> readItems() { return items; }
    public void writeItems(RealmList<Tag> items) { this.items = items; }
}
