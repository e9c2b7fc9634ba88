create table app_db
(
id varchar(50) not null,
templateid varchar(50) null,
name varchar(255) null,
type varchar(50) null,
dbpool varchar(255) null,
dynamicwhere2_tokens text null,
primary key (id)
)
