create table oa_modifylog_detail
(
id int identity not null,
primary key (id)
)
