/*
 * Keeps one IODObject per object id, in the order ids first appear, and creates it on the first
 * image for an unseen id. Lookups are linear scans of the list.
 */
package com.zenvator.fdrcontrol;

import java.util.LinkedList;

public class IODObjectSet {

    private LinkedList<IODObject> objectList = null;

    public IODObjectSet(){
        objectList = new LinkedList<IODObject>();
    }

    public void addIODImage(int objectId, IODObject.IODImage iodImage){
        IODObject obj = getIODObjectById(objectId);

        if(obj == null){
            obj = new IODObject(objectId);
            objectList.add(obj);
        }

        obj.addIODImage(iodImage);
    }

    public IODObject getIODObjectById(int objectId){
        IODObject object = null;

        for(int i=0;i<objectList.size();i++){
            IODObject tmpObject = objectList.get(i);
            if(tmpObject.getId() == objectId){
                object = tmpObject;
                break;
            }
        }

        return object;
    }

    /**
     * Clears the object's images before unlinking it, so its bitmaps are recycled. Removing by
     * index inside the loop works only because the loop breaks right after. An unknown id does
     * nothing.
     */
    public void removeIODObject(int objectId) {

        for (int i = 0; i < objectList.size(); i++) {
            IODObject object = objectList.get(i);
            if (object.getId() == objectId) {
                object.clear();
                objectList.remove(i);
                break;
            }
        }

    }

    public void clear(){
        for(int i=0;i<objectList.size();i++){
            IODObject tmpObject = objectList.get(i);
            tmpObject.clear();
        }

        objectList.clear();
    }
}
