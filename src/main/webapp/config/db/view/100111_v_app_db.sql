-- The datasources of each template (templateid is '-' and the template id); FormCache keys them by name.
create view v_app_db as
select * from app_db
