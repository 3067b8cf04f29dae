/*
 * Stand-in for the platform's notification message.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
    private String type;
    private String title;
    private String content;
    private String tag;
    private String entityNumber;
    private Long bizDataId;
    private Object notifyType;
    private Object tplScene;
    private List<Object> userIds;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public Object getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(Object notifyType) {
        this.notifyType = notifyType;
    }

    public Object getTplScene() {
        return tplScene;
    }

    public void setTplScene(Object tplScene) {
        this.tplScene = tplScene;
    }

    public List<Object> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Object> userIds) {
        this.userIds = userIds;
    }
}
