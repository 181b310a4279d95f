/*
 * Keeps an in-memory list of content nodes backed by a Realm database, and converts between the
 * node model and the stored record type in both directions. Lookups reload the list from the
 * database when it is empty, then scan it, comparing ids and parent ids without regard to case.
 * Saving a batch first removes the subtree under the batch's root from memory and then inserts the
 * batch, optionally queuing a database write. Saving tickets detaches voucher nodes from their
 * container root, drops their children and sets a render status from their expiry. A constructor
 * must run before any database call, because it installs the default Realm configuration those
 * calls open.
 */
package net.synoto.android.model;

import android.content.Context;
import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.core.Logger;
import net.synoto.android.render.VoucherProcessor;
import net.synoto.android.singletons.ApiClientHolder;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.state.AppState;
import net.synoto.android.voucher.DateUtils;
import net.synoto.android.voucher.NodeParser;

public class NodeCache {
    /**
     * Working set of nodes. Empty means not loaded yet or cleared, and most lookups then reload it
     * from the database.
     */
    private ArrayList<ContentNode> nodes = new ArrayList<>();
    /**
     * Handle of the last asynchronous transaction started by saveToDb or deleteFromDb. It stays
     * null until the first one, and each new write or delete overwrites it.
     */
    private RealmAsyncTask writeTask = null;

    /**
     * Falls back to the application-wide context held by AppContextHolder.
     */
    public NodeCache() {
        this(AppContextHolder.getContext());
    }

    /**
     * Each construction initialises Realm again and resets the default configuration.
     */
    public NodeCache(Context appContext) {
        //Initialize Realm
        initRealm(appContext);
    }

    /**
     * Returns only direct children, in list order, and an empty list when none match. Every held
     * node needs a non-null parent id for the comparison.
     */
    public ArrayList<ContentNode> getChildren(String nodeId) {
        if (nodes.isEmpty()) {
            Logger.debug("Getting children");
            loadFromDb();
        }
        ArrayList<ContentNode> children = new ArrayList<>();
        for (ContentNode n : nodes) {
            if (n.getParentId().equalsIgnoreCase(nodeId)) {
                children.add(n);
            }
        }
        return children;
    }

    /**
     * Vouchers are listed from the database rather than from memory, then dropped from the memory
     * list and deleted from the database.
     */
    public void removeVouchers() {
        ArrayList<ContentNode> allVouchers = getNodes();
        for (ContentNode n : allVouchers) {
            nodes.remove(n);
        }
        deleteFromDb(allVouchers);

    }

    /**
     * Replaces the tree under the batch's root. Nodes that were under that root but are absent
     * from the new batch are removed, and batch nodes replace same-id entries. The database is
     * touched only when commitSync is true, and even then the write is queued asynchronously
     * through saveToDb. An empty batch changes nothing, so the cache is never emptied this way.
     */
    public void saveNodes(ArrayList<ContentNode> newNodeList, boolean commitSync) {
        if (!newNodeList.isEmpty()) {
            // removeNodeTree ignores a null root, so a batch without a detectable root is simply
            // added.
            ContentNode root = NodeParser.findRoot(newNodeList);
            //Get all nodes that belong to that root
            removeNodeTree(root, commitSync);
            //Add all our nodes in.
            for (ContentNode n : newNodeList) {
                // Tree removal must come first. For example, with an old tree R→{A,B} and a new
                // batch {R,A}, B is removed as a descendant and A is then replaced, so no stale B
                // remains.
                updateNode(n);
            }
            for (ContentNode n: nodes) {
            }

            if (commitSync) {
                saveToDb(newNodeList);
            }

        } else {
            Logger.error(" We're trying to wipe the node list. Probably a bad idea.");
        }
    }

    /**
     * Rebuilds a model node from a stored record, property by property, then its tags, its nested
     * children (recursively) and its ancestor ids. The stored field names do not match the model's
     * property names. This pairing must stay the exact mirror of toRealmNode, or values come back
     * in the wrong property after a save and reload.
     */
    private ContentNode toNode(Article dbNode) {
        ContentNode cn = new ContentNode();
        cn.setId(dbNode.readSubtitle());
        cn.setSubtitle(dbNode.readRegion());
        cn.setSortOrder(dbNode.readWeight());
        cn.setLastModified(dbNode.readEndDate());
        cn.setTreeMode(dbNode.readCity());
        cn.setName(dbNode.readZip());
        // An empty stored parent id is not copied, so the model keeps its own default parent id.
        if (!dbNode.readColor().isEmpty()) {cn.setParentId(dbNode.readColor());}
        cn.setType(dbNode.readCountry());
        cn.setAliasMode(dbNode.readEmail());
        cn.setUri(dbNode.readPath());
        cn.setAliasContext(dbNode.readStreet());
        cn.setAliasUri(dbNode.readPhone());
        cn.setUpdated(dbNode.readStartDate());
        cn.setCommonChildType(dbNode.readDomain());
        cn.setDescription(dbNode.readState());
        cn.setVoucher(dbNode.readVerified());
        cn.setLinkUri(dbNode.readQuery());
        cn.setOriginalId(dbNode.readBrand());
        cn.setTargetUri(dbNode.readFragment());
        cn.setDescription(dbNode.readState());
        cn.setPrice(dbNode.readUser());
        cn.setBucketId(dbNode.readPassword());
        cn.setBucketName(dbNode.readSecret());
        cn.setValue(dbNode.readRefreshToken());
        cn.setSeed(dbNode.readCode());
        cn.setUpdateResolution(dbNode.readPriority());
        cn.setPassType(dbNode.readName());
        cn.setExpiry(dbNode.readExpiresAt());
        cn.setLifetimeUnits(dbNode.readTitle());
        cn.setLifetime(dbNode.readCount());
        cn.setComparisonHash(dbNode.readAddress());
        cn.setForceExpired(dbNode.readEnabled());
        cn.setStartTime(dbNode.readUpdatedAt());
        cn.setPassword(dbNode.readHidden());
        cn.setOffImageUri(dbNode.readDescription());
        cn.setOnImageUri(dbNode.readSummary());
        cn.setState(dbNode.readRank());
        cn.setSizeX(dbNode.readVersion());
        cn.setSizeY(dbNode.readLevel());
        cn.setIteratorType(dbNode.readCategory());
        cn.setJson(dbNode.readLabel());
        cn.setCodeType(dbNode.readUrl());
        cn.setLogic(dbNode.readKey());
        cn.setInterval(dbNode.readSize());
        cn.setClientToken(dbNode.readDevice());
        cn.setProvider(dbNode.readNote());
        cn.setMerchant(dbNode.readOrigin());
        cn.setCurrencyCode(dbNode.readCaption());
        cn.setTotal(dbNode.readRating());
        cn.setParametersJson(dbNode.readBucket());
        cn.setSandbox(dbNode.readPinned());
        cn.setOffValue(dbNode.readProvider());
        cn.setOnValue(dbNode.readTimezone());
        cn.setStringType(dbNode.readLanguage());
        cn.setLines(dbNode.readRetries());
        cn.setLocked(dbNode.readActive());
        cn.setLatitude(dbNode.readLatitude());
        cn.setLongitude(dbNode.readLongitude());

        // Each tag is stored as a three-field record and mapped back to first, second and third.
        // The model's tags are set only when at least one exists.
        List<Triple> tagList = new ArrayList<>();
        RealmList<Contact> cdbList = dbNode.readTags();
        if (cdbList.size() > 0) {
            for (int i = 0; i < cdbList.size(); i++) {
                    Contact storedTag = cdbList.get(i);
                Triple t = new Triple();
                t.setFirst(storedTag.readFirstName());
                t.setSecond(storedTag.readLastName());
                t.setThird(storedTag.readEmail());
                tagList.add(t);
            }
            cn.setTags(tagList);
        }

        // Children are converted recursively, so the depth of the result follows the nesting of
        // the stored records.
        ArrayList<ContentNode> inChildren = new ArrayList<>();
        RealmList<Article> dbList = dbNode.readChildren();
        if (dbList.size() > 0) {
            for (int i = 0; i < dbList.size(); i++) {
                inChildren.add(this.toNode(dbList.get(i)));
            }
            cn.setChildren(inChildren);
        }

        // Ancestor ids are stored as single-value records. As with tags, they are set only when
        // the list is non-empty.
        List<String> ancestorIds = new ArrayList<>();
        RealmList<Tag> itemdbList = dbNode.readItems();
        if (itemdbList.size() > 0) {
            for (int i = 0; i < itemdbList.size(); i++) {
                ancestorIds.add(itemdbList.get(i).readValue());
            }
            cn.setAncestorIds(ancestorIds);
        }

        return cn;
    }

    /**
     * Realm.init must come before the configuration is built. With deleteRealmIfMigrationNeeded, a
     * schema change deletes the stored nodes instead of migrating them.
     */
    private void initRealm(Context appContext) {
        Realm.init(appContext);
        RealmConfiguration.Builder realmConfig = new RealmConfiguration.Builder();
        realmConfig.deleteRealmIfMigrationNeeded();
        Realm.setDefaultConfiguration(realmConfig.build());
    }

    /**
     * Matches on both id and parent id, ignoring case, and returns the first hit or null.
     */
    public ContentNode getChildNode(String nodeId, String parentId) {
        if (nodes.isEmpty()) {
            //backup storage
            loadFromDb();
        }
        ContentNode foundNode = null;
        for (ContentNode n : nodes) {
            if ((n.getId().equalsIgnoreCase(nodeId)) && (n.getParentId().equalsIgnoreCase(parentId))) {
                foundNode = n;
                break;
            }
        }
        return foundNode;
    }

    /**
     * Builds one debug line per node, giving id, type, voucher flag, render mode and expiry.
     */
    private void logNodes(ArrayList<ContentNode> nodes,final String comments) {
        String nodeInfo = "";
            for(ContentNode n : nodes) {
                nodeInfo += "ID: " + n.getId() + "  Type: " + n.getType() + "  Voucher: " + n.isVoucher() + "  Status: " + n.getRenderMode() + "  Expiry: " + n.getExpiry() + "\n" ;
            }
        Logger.debug(comments + "ArrayListInformaiton \n"  + nodeInfo);
    }

    /**
     * Removes the first node with the same id, ignoring case, then appends the new one. A replaced
     * node therefore moves to the end of the list.
     */
    private void updateNode(ContentNode n) {
        String id = n.getId();
        for (ContentNode sn : nodes) {
            if (sn.getId().equalsIgnoreCase(id)) {
                //possible race?
                nodes.remove(sn);
                // Leaving the loop right after the removal avoids a
                // ConcurrentModificationException from the for-each iterator.
                break;
            }
        }
        nodes.add(n);

    }

    /**
     * Removes the root's descendants, not the root itself, because the root is replaced later by
     * updateNode. Database rows are deleted only when commitSync is true.
     */
    private void removeNodeTree(ContentNode rootNode, boolean commitSync) {
        if (rootNode != null) {
            ArrayList<ContentNode> nodesToDelete = getDescendants(rootNode.getId());
            for (ContentNode n : nodesToDelete) {
                this.nodes.remove(n);
            }
            if(commitSync) {deleteFromDb(nodesToDelete);}
        }
    }

    /**
     * Converts the nodes and then queues an asynchronous copyToRealmOrUpdate, which inserts new
     * records and overwrites those with a matching primary key. The local Realm instance only
     * schedules the work, so closing it in finally does not stop the background transaction.
     * Transaction failures are logged at debug level, and failures while scheduling are logged at
     * error level.
     */
    private void saveToDb(ArrayList<ContentNode> nodes) {
        //Convert all our models to db models and add to database.
        final ArrayList<Article> br = new ArrayList<>();
        for (ContentNode node : nodes) {
            br.add(toRealmNode(node));
        }
        // An empty list starts no transaction and leaves writeTask unchanged.
        if (br.size() == 0) {
            return;
        }
        final Realm mRealm = Realm.getDefaultInstance();
        try {
            writeTask = mRealm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(br);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    Logger.debug("Successfully Added to DB");
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    if (error != null && error.getMessage() != null) {
                        Logger.debug("Error in db: %s", error.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("Exception writing to the Realm database %s", e.getLocalizedMessage());
        } finally {
            mRealm.close();
        }
    }

    /**
     * Blocking variant that writes on the calling thread. An empty list begins no transaction.
     */
    private void saveToDbSync(ArrayList<ContentNode> nodes) {
        final Realm mRealm = Realm.getDefaultInstance();
        ArrayList<Article> br = new ArrayList<>();
        for (ContentNode node : nodes) {
            br.add(toRealmNode(node));
        }
        if (br.size() > 0) {
            mRealm.beginTransaction();
            try {
                mRealm.copyToRealmOrUpdate(br);
            } catch (Exception e) {
                Logger.error("Exception writing to the Realm database - %s", e.getLocalizedMessage());
                // Cancelling rolls back the partial copy, so either the whole batch is committed
                // or none of it is.
                mRealm.cancelTransaction();
                return;
            }
            mRealm.commitTransaction();

        }
    }

    /**
     * Deletes every object of every stored class, asynchronously. The memory list is untouched, so
     * a full reset also needs clear(). This task is not recorded in writeTask, so
     * cancelPendingWrite cannot stop it.
     */
    public void clearDb() {
        final Realm myRealm = Realm.getDefaultInstance();
        try {
            myRealm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.deleteAll();
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    Logger.debug("Database is empty");
                    Logger.debug("Successfully Deleted all entries in DB");
                }
            });
        } finally {
            myRealm.close();
        }
    }

    /**
     * Only the most recent node write or delete can be cancelled here, because earlier handles
     * have already been overwritten.
     */
    public void cancelPendingWrite() {
        if (writeTask != null && !writeTask.isCancelled()) {
            writeTask.cancel();
        }
    }

    /**
     * A node qualifies if its parent id equals the given id or if NodeParser.isDescendant accepts
     * it. That covers deeper levels in one pass, without recursion here.
     */
    private ArrayList<ContentNode> getDescendants(String parentId) {
        if (nodes.isEmpty()) {
            Logger.debug("Getting children in tree");
            loadFromDb();
        }

        ArrayList<ContentNode> descendents = new ArrayList<ContentNode>();
        for (ContentNode t : nodes) {
            //Add all nodes that are children of this one and then go another level down, appending those
            //to the list.
            if ((t.getParentId().equalsIgnoreCase(parentId)) || (NodeParser.isDescendant(t, parentId))) {
                descendents.add(t);
            }
        }
        return descendents;
    }

    /**
     * For each node, every stored record whose ID field equals the node's id is deleted, so
     * duplicate rows go too. Like saveToDb, this replaces writeTask and only logs failures.
     */
    private void deleteFromDb(final ArrayList<ContentNode> nodesToDelete) {
        //Nothing is deleted when there are no nodes to convert
        ArrayList<Article> toDelete = new ArrayList<>();
        for (ContentNode n : nodesToDelete) {
            toDelete.add(toRealmNode(n));
        }
        if (toDelete.size() == 0) {
            return;
        }
        final Realm myRealm = Realm.getDefaultInstance();
        try {
            writeTask = myRealm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    //Delete all matches by query.
                    for (ContentNode n : nodesToDelete) {
                        // A fresh query per node runs inside the background transaction's own
                        // Realm instance.
                        RealmQuery<Article> query = realm.where(Article.class);
                        query.equalTo("ID", n.getId());
                        query.findAll().deleteAllFromRealm();
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    Logger.debug("Successfully deleted from DB");
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    if (error != null && error.getMessage() != null) {
                        Logger.debug("Error in db: %s", error.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("Exception writing to the Realm database %s", e.getLocalizedMessage());
        } finally {
            myRealm.close();
        }
    }

    /**
     * Reads every stored record on the calling thread. Each one is converted into a model node
     * before the Realm is closed, because the query results cannot be read after closing.
     */
    private ArrayList<ContentNode> loadOfflineNodes() {
        Logger.debug("Getting data Offline");
        ArrayList<ContentNode> localNodes = new ArrayList<>();

        Realm myRealm = Realm.getDefaultInstance();
        //Get all our nodes, append them to a list here.
        {
            for (Article br : myRealm.where(Article.class).findAll()) {
                localNodes.add(toNode(br));
            }
        }
        myRealm.close();
        return localNodes;
    }

    /**
     * The memory list is replaced only when the database holds at least one node. An empty
     * database leaves memory as it was.
     */
    private void loadFromDb() {
        ArrayList<ContentNode> fromDb = this.loadOfflineNodes();
        if (fromDb.size() > 0) {
            nodes.clear();
            nodes.addAll(fromDb);
        }
    }

    // Forgets the nodes held in memory; they are read back from the database when next needed
    public void clear() {
        nodes.clear();
    }

    // The voucher whose tree has the given root id
    public ContentNode findNodeByRootId(String rootId) {
        // A root id is looked up like any other node id.
        return getNode(rootId);
    }

    /**
     * Counts only the nodes in memory and does not reload, so 0 can mean the list has not been
     * loaded yet.
     */
    public int getNodeCount() {
        return nodes.size();
    }

    /**
     * Returns the first node whose id matches, ignoring case, or null.
     */
    public ContentNode getNode(String nodeId) {
        if (nodes.isEmpty()) {
            loadFromDb();
        }
        ContentNode foundNode = null;
        for (ContentNode n : nodes) {
            if (n.getId().equalsIgnoreCase(nodeId)) {
                foundNode = n;
                break;
            }
        }
        return foundNode;
    }

    /**
     * Keeps vouchers read from the database whose expiry is null, epoch zero, or later than now.
     * For example, an expiry one hour ago is skipped, while epoch zero is kept. Returns a
     * single-entry map under "unexpiredvoucherids", with the ids joined by ", ". With no matches
     * the value is an empty string.
     */
    public Map<String, String> getUnexpiredVoucherIds() {
        ArrayList<ContentNode> vouchers = getNodes();
            List<String> ids = new ArrayList<String>();

            for(ContentNode node : vouchers) {
                Date expiry;
                expiry = node.getExpiry();
                // An expiry exactly equal to now is not after now, so that voucher counts as
                // expired.
                if ((expiry != null)  && !expiry.equals(new Date(0)) && !expiry.after(DateUtils.now())) {
                    continue;
                }
                ids.add(node.getId());
            }
            Map<String, String> retval = new HashMap<String, String>();
            retval.put("unexpiredvoucherids", TextUtils.join(", ", ids));
            return retval;
    }

    /**
     * A child of type "Node.QueryResult.FurtherResultsAvailable" does not count. A parent whose
     * only children are such markers returns false.
     */
    public boolean hasChildren(String parentId) {

        if (nodes.isEmpty()) {
            Logger.debug("has children");
            loadFromDb();
        }

        for (ContentNode n : nodes) {
            if (n.getParentId().equalsIgnoreCase(parentId) && !n.getType().equalsIgnoreCase("Node.QueryResult.FurtherResultsAvailable")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always reads the database and never the memory list. A node counts as a voucher when its
     * voucher flag is set or its type is "Node.Voucher", ignoring case.
     */
    public ArrayList<ContentNode> getNodes() {
        ArrayList<ContentNode> ls = new ArrayList<>();
        ArrayList<ContentNode> fromDb = this.loadOfflineNodes();

        for (ContentNode n : fromDb) {
            if (n.isVoucher() || n.getType().equalsIgnoreCase("Node.Voucher")) {
                ls.add(n);
            }
        }
        //Now that we have listed out all the vouchers we want, return it.
        logNodes(ls, "getVouchers-3\n");
        return ls;
    }

    /**
     * Removes the node from memory only. getNode may reload the list first, and the database row
     * stays.
     */
    public void removeNodeById(String nodeId) {
        ContentNode nodeToRemove = getNode(nodeId);
        if (nodeToRemove != null) {
            nodes.remove(nodeToRemove);
        }
    }

    /**
     * The id "root", in any case, is swapped for the "BrandContent" string from ApiClientHolder.
     * The node's updated date is set through DateUtils.offsetDate with an offset of -1 from now,
     * and the node is saved with a queued database write. An empty or unknown id does nothing.
     */
    public void expireNode(String nodeId) {
        ContentNode node = null;

        if (!nodeId.isEmpty() && nodeId.equalsIgnoreCase("root")){
            nodeId = ApiClientHolder.getInstance().getString("BrandContent");
            node = getNode(nodeId);
        } else if (!nodeId.isEmpty()) {
            node = getNode(nodeId);
        }
        if (node != null){
            node.setUpdated(DateUtils.offsetDate(new Date(), -1L));
            saveNode(node, true);
        }

    }

    /**
     * Prefers the first node with an empty parent id and otherwise returns the first element. An
     * empty list makes iterator().next() throw NoSuchElementException.
     */
    public ContentNode findRootNode(ArrayList<ContentNode> newNodeList) {
        for (ContentNode n : newNodeList) {
            if (n.getParentId().isEmpty()) {
                return n;
            }
        }
        return newNodeList.iterator().next();
    }

    /**
     * Updates the ticket-unlock flag in AppState from the root's tags. Each "Node.Voucher" node is
     * then detached from the container root, loses its existing children, gets a render status and
     * replaces its cached copy. Batch nodes nested under a voucher drop the root from their
     * ancestors too. All modified nodes are then written, blocking or asynchronously according to
     * commitSync.
     */
    public void saveTickets(ArrayList<ContentNode> vouchers, boolean commitSync) {

        ContentNode root = findRootNode(vouchers);
        ArrayList<ContentNode> modifiedNodes = new ArrayList<>();

        if (root != null && root.hasTags()) {
            // The flag becomes true only when the tag exists and its value is "1", ignoring case.
            // A root without tags leaves the flag unchanged.
            if (!root.hasTag("Ticket.OtherVouchersAvailable") || !root.getTagValue("Ticket.OtherVouchersAvailable").equalsIgnoreCase("1")) {
                //No other vouchers available
                AppState.setShowTicketUnlockRequest(false);
            } else {
                AppState.setShowTicketUnlockRequest(true);
            }
        }

        if (root != null) {
            for (ContentNode n : vouchers) {
                if (n.getType().equalsIgnoreCase("Node.Voucher")) {
                    n.setParentId("");
                    n.removeAncestorId(root.getId());
                    n.setVoucher(true);
                    //Loop through all children and delete them
                    List<ContentNode> children = this.getChildren(n.getId());
                    for (ContentNode c : children) {
                        removeNodeById(c.getId());
                    }
                    // The cast holds because getChildren builds and returns an ArrayList.
                    deleteFromDb((ArrayList<ContentNode>) children);
                    // For example, an epoch-zero expiry gives AVAILABLE, a future expiry gives
                    // ACTIVE, and any other expiry gives EXPIRED. The expiry must be non-null.
                    n.setRenderMode(n.getExpiry().equals(new Date(0)) ? VoucherProcessor.VoucherStatus.AVAILABLE : (n.getExpiry().after(DateUtils.now())) ? VoucherProcessor.VoucherStatus.ACTIVE : VoucherProcessor.VoucherStatus.EXPIRED);

                    //Update the root node of all vouchers that are in the container
                    modifiedNodes.add(n);
                    updateNode(n);
                    for (ContentNode parent : vouchers) {
                        if (parent.getAncestorIds().contains(n.getId())) {
                            parent.removeAncestorId(root.getId());
                            modifiedNodes.add(parent);
                            updateNode(parent);
                        }
                    }
                }
            }
        }
        if (modifiedNodes.size() > 0) {
            // commitSync chooses a blocking write on this thread over a queued asynchronous one.
            if (commitSync) {saveToDbSync(modifiedNodes);} else {saveToDb(modifiedNodes);}
        }
    }

    /**
     * Replaces the cached node by id. The database is written only when commitSync is true, and
     * then asynchronously.
     */
    public void saveNode(ContentNode contentNode, boolean commitSync) {
        if (contentNode != null) {
            updateNode(contentNode);
        }
        ArrayList<ContentNode> nodeList = new ArrayList<>();
        nodeList.add(contentNode);
        if (commitSync) {
            saveToDb(nodeList);
        }
    }

    /**
     * Inverse of toNode, with the same pairing of model properties to stored fields. Tags and
     * ancestor ids are written only when non-empty. Every tag element must be a Triple and every
     * ancestor id a String, or the casts throw ClassCastException.
     */
    private Article toRealmNode(ContentNode node) {
        Article dbNode = new Article();
        dbNode.writeSubtitle(node.getId());
        dbNode.writeRegion(node.getSubtitle());
        dbNode.writeWeight(node.getSortOrder());
        dbNode.writeEndDate(node.getLastModified());
        dbNode.writeCity(node.getTreeMode());
        dbNode.writeZip(node.getName());
        dbNode.writeColor(node.getParentId());
        dbNode.writeCountry(node.getType());
        dbNode.writeEmail(node.getAliasMode());
        dbNode.writePath(node.getUri());
        dbNode.writeStreet(node.getAliasContext());
        dbNode.writePhone(node.getAliasUri());
        dbNode.writeStartDate(node.getUpdated());
        dbNode.writeDomain(node.getCommonChildType());
        dbNode.writeState(node.getDescription());
        dbNode.writeVerified(node.isVoucher());
        dbNode.writeQuery(node.getLinkUri());
        dbNode.writeBrand(node.getOriginalId());
        dbNode.writeFragment(node.getTargetUri());
        dbNode.writeState(node.getDescription());
        dbNode.writeUser(node.getPrice());
        dbNode.writePassword(node.getBucketId());
        dbNode.writeSecret(node.getBucketName());
        dbNode.writeRefreshToken(node.getValue());
        dbNode.writeCode(node.getSeed());
        dbNode.writePriority(node.getUpdateResolution());
        dbNode.writeName(node.getPassType());
        dbNode.writeExpiresAt(node.getExpiry());
        dbNode.writeTitle(node.getLifetimeUnits());
        dbNode.writeCount(node.getLifetime());
        dbNode.writeAddress(node.getComparisonHash());
        dbNode.writeEnabled(node.isForceExpired());
        dbNode.writeUpdatedAt(node.getStartTime());
        dbNode.writeHidden(node.isPassword());
        dbNode.writeDescription(node.getOffImageUri());
        dbNode.writeSummary(node.getOnImageUri());
        dbNode.writeRank(node.getState());
        dbNode.writeVersion(node.getSizeX());
        dbNode.writeLevel(node.getSizeY());
        dbNode.writeCategory(node.getIteratorType());
        dbNode.writeLabel(node.getJson());
        dbNode.writeUrl(node.getCodeType());
        dbNode.writeKey(node.getLogic());
        dbNode.writeSize(node.getInterval());
        dbNode.writeDevice(node.getClientToken());
        dbNode.writeNote(node.getProvider());
        dbNode.writeOrigin(node.getMerchant());
        dbNode.writeCaption(node.getCurrencyCode());
        dbNode.writeRating(node.getTotal());
        dbNode.writeBucket(node.getParametersJson());
        dbNode.writePinned(node.isSandbox());
        dbNode.writeProvider(node.getOffValue());
        dbNode.writeTimezone(node.getOnValue());
        dbNode.writeLanguage(node.getStringType());
        dbNode.writeRetries(node.getLines());
        dbNode.writeActive(node.isLocked());
        dbNode.writeLatitude(node.getLatitude());
        dbNode.writeLongitude(node.getLongitude());

        RealmList<Contact> storedTags = new RealmList<>();
        List triples = node.getTags();
        if (triples.size() > 0) {
            for (int i = 0; i < triples.size(); i++) {
                 Contact storedTag = new Contact();
                 Triple t = (Triple) triples.get(i);
                 storedTag.writeFirstName(t.getFirst());
                 storedTag.writeLastName(t.getSecond());
                 storedTag.writeEmail(t.getThird());
                 storedTags.add(storedTag);
             }
            dbNode.writeTags(storedTags);
         }



            List ancestorIds = node.getAncestorIds();
            RealmList<Tag> storedAncestorIds = new RealmList<>();
            if (ancestorIds.size() > 0) {
                for (int i = 0; i < ancestorIds.size(); i++) {
                    Tag storedAncestorId = new Tag();
                    storedAncestorId.writeValue((String)ancestorIds.get(i));
                    storedAncestorIds.add(storedAncestorId);
                }
                dbNode.writeItems(storedAncestorIds);
            }
        return dbNode;
    }
}
