-- Tree definitions (type sql, static, script or formula) that TREE.getTREENodes serves.
create view v_app_treedefine as
select * from app_treedefine
