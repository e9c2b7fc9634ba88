create table wise_config
(
id numeric(18,0) not null,
classname varchar(500) null,
scripts text null,
primary key (id)
)
