-- Data masks of the datasource columns (templateid is '-' and the template id).
create view v_app_db_datamask as
select * from app_db_datamask
