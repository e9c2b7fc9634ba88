-- The templates of the form designer; FormCache caches each column (db: the datasource list, as h5-db.json).
create view v_app_template as
select * from app_template
