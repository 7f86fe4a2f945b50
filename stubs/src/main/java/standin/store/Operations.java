// Stand-in runtime: runs an operation of an entity, refused when the current user lacks its permission item: its plugins from the metadata, then the built-in work (save / submit / audit store the objects, delete removes them), in one transaction.
package standin.store;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import standin.meta.FormMeta;
import standin.meta.Meta;
import standin.perm.Permissions;

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] data = objs == null ? new DynamicObject[0] : objs;
        OperateOption opt = option == null ? OperateOption.create() : option;
        FormMeta fm = Meta.form(entity);
        String type = opKey;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (fm != null) {
            JSONObject def = fm.getOperationDefs().get(opKey);
            if (def != null && def.getString("type") != null) {
                type = def.getString("type");
            }
            String permItem = def == null ? null : def.getString("permission");
            if (permItem != null && !Permissions.granted(RequestContext.get().getCurrUserId(), permItem)) {
                return fail(result, "no permission " + permItem + " for operation " + opKey + " of " + entity);
            }
            List<String> classes = fm.getOperations().get(opKey);
            if (classes != null) {
                for (String cls : classes) {
                    AbstractOperationServicePlugIn p = TypesContainer.createInstance(cls);
                    p.setOption(opt);
                    p.setOperationKey(opKey);
                    plugins.add(p);
                }
            }
        }
        Tx.Frame tx = Tx.begin(Tx.Kind.REQUIRED);
        try {
            BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(opKey, data);
            // Only beginOperationTransaction is raised on the plugins here. The platform's
            // operation service also raises the other operation plugin events, such as
            // onAddValidators, beforeExecuteOperationTransaction, endOperationTransaction and
            // afterExecuteOperationTransaction, and runs the validators they add. This stub calls
            // none of those.
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(args);
            }
            builtIn(type, entity, fm, data);
            for (DynamicObject o : data) {
                if (o != null) {
                    result.getSuccessPkIds().add(o.getPkValue());
                }
            }
        } catch (RuntimeException e) {
            Tx.markRollback(tx);
            fail(result, e.getMessage());
        } finally {
            Tx.close(tx);
        }
        return result;
    }

    private static OperationResult fail(OperationResult result, String msg) {
        result.setSuccess(false);
        result.setMessage(msg);
        result.addErrorInfo(new OperateErrorInfo(msg));
        return result;
    }

    private static void builtIn(String type, String entity, FormMeta fm, DynamicObject[] data) {
        boolean stored = fm != null && !"dynamic".equals(fm.getType());
        switch (type) {
            case "save":
            case "submit":
            case "audit":
                String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : null;
                for (DynamicObject o : data) {
                    if (o != null && status != null && o.getDataEntityType().getProperty("billstatus") != null) {
                        o.set("billstatus", status);
                    }
                }
                if (stored) {
                    Store.save(data);
                }
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject o : data) {
                    if (o != null) {
                        pks.add(o.getPkValue());
                    }
                }
                Store.delete(storeName(entity, data), pks);
                break;
            default:
                break;
        }
    }

    private static String storeName(String entity, DynamicObject[] data) {
        for (DynamicObject o : data) {
            if (o != null && o.getDataEntityType() instanceof MainEntityType) {
                return o.getDataEntityType().getName();
            }
        }
        return entity;
    }
}
